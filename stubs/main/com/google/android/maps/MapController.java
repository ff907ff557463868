// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the members CellTracker calls.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.mapCenter = point;
	}

	public void setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
	}
}
