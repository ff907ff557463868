/*
 * Recenters the map on the overlay's current location, then applies the tracker's target zoom only
 * when the view's zoom differs, recording the applied level in previousZoom.
 */
package com.example.myandroid;

/** Perform map animation in UI thread */
final class MapZoomRunnable implements Runnable
{
	final CellTracker tracker;
	
	
	MapZoomRunnable(final CellTracker  parent)
	{
		super();
		tracker = parent;
	}
	
	
	@Override
	public void run()
	{
		tracker.mapController.animateTo(tracker.myLocationOverlay.getMyLocation());
		
		tracker.previousZoom = tracker.mapView.getZoomLevel();
		if (tracker.previousZoom != tracker.zoomLevel)
		{
			tracker.mapController.setZoom(tracker.zoomLevel);
			CellTracker.logInfo("Adjusting zoom " + tracker.previousZoom + " -> " + tracker.zoomLevel);
			tracker.previousZoom = tracker.zoomLevel;
		}
	}
}
