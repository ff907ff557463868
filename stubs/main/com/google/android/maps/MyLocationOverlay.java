// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the members CellTracker calls.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/** Follows the phone's GPS position; draws nothing. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final List<Runnable> firstFixActions = new ArrayList<Runnable>();
	private GeoPoint myLocation = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** Runs the action at once when there is a fix already, else on the first fix. */
	public boolean runOnFirstFix(Runnable action) {
		if (myLocation != null) {
			action.run();
			return true;
		}
		firstFixActions.add(action);
		return false;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1e6),
				(int) Math.round(location.getLongitude() * 1e6));
		for (Runnable action : firstFixActions) {
			action.run();
		}
		firstFixActions.clear();
	}
}
