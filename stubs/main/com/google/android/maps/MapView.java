// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the members CellTracker calls.
// It keeps the map's state and draws nothing, as a renderer's stand-in.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A map view, inflated from a layout. */
public class MapView extends View {
	private final MapController mapController = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean satellite = false;
	GeoPoint mapCenter = new GeoPoint(0, 0);
	int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mapController;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
	}

	/** The zoom buttons are drawn controls, so there is nothing to keep. */
	public void setBuiltInZoomControls(boolean on) {
	}
}
