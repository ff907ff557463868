/*
 * Receives position fixes from any provider, copies them in rounded form into the shared
 * CellTracker, then refreshes the map, location and cell views, writes a cell row and optionally
 * recenters the map. A GPS fix sets hasFix. A non-GPS fix is discarded if it arrives while hasFix
 * is set and within 100 seconds of the last stored fix time, so network fallback updates do not
 * overwrite a recent GPS position. Network extras supply fixProvider and networkLocationSource,
 * which choose the log label and the cell-row source code. Disabling a provider zeroes the stored
 * position fields and clears the location.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

/** High level monitor for location updates */
final class LocationUpdateListener implements LocationListener
{
	final CellTracker tracker;
	
	
	LocationUpdateListener(final CellTracker parent)
	{
		super();
		tracker = parent;
	}
	
	
	@Override
	public void onLocationChanged(final Location location)
	{
		final String locProvider = location.getProvider();
		// compareTo returns 0 only on an exact match with the GPS provider name; every other
		// provider is treated as a fallback.
		final boolean gpsProvider = (0 == locProvider.compareTo(LocationManager.GPS_PROVIDER));
		
		final Bundle locationExtras = location.getExtras();
		// Both extras fields are reset before each update so values from an earlier fix never
		// carry over; they stay null when the bundle is null or empty.
		tracker.networkLocationSource = (tracker.fixProvider = null);
		if (locationExtras != null)
		{
			final int extrasSize = locationExtras.size();
			if (extrasSize > 0)
			{
				CellTracker.logDebug("EXTRA BUNDLE for " + locProvider + " " + locationExtras +
						" size " + extrasSize + " keySet " + locationExtras.keySet());
				tracker.fixProvider = locationExtras.getString("networkLocationType");
				tracker.networkLocationSource = locationExtras.getString("networkLocationSource");
				// Only "wifi" sets wifiFix. When extras are null or empty it keeps its previous
				// value.
				tracker.wifiFix = "wifi".equals(tracker.fixProvider);
				CellTracker.logDebug("bWiFi " + tracker.wifiFix + " networkLocationType "
						+ tracker.fixProvider + " networkLocatonSource " + tracker.networkLocationSource);
			}
		}
		else
		{
			CellTracker.logError("EXTRA BUNDLE for Provider " + locProvider + " is NULL");
		}

		// Detect and discard late fallback location update
		tracker.utcTime = System.currentTimeMillis();
		// The window compares the current wall-clock time with the stored fix time. For example,
		// with a gpsChangeTime of 1,000,000, network updates are dropped until utcTime reaches
		// 1,100,000.
		if (!gpsProvider && tracker.hasFix &&
		    (tracker.utcTime < (tracker.gpsChangeTime + 100000L)))
		{
			CellTracker.logInfo("Got fallback update soon after preferred update, ignoring");
			return;
		}
		
		tracker.provider = locProvider;
		// hasFix is true only after a GPS fix, so a network update accepted after the window
		// clears it.
		tracker.hasFix = gpsProvider;
		tracker.gpsChangeTime = location.getTime();
		
		CellTracker.logInfo("mTime " + tracker.utcTime + " gTime " + tracker.gpsChangeTime + " for " + locProvider + " (" + (tracker.gpsChangeTime - tracker.utcTime) + ")");
		
		//	Round the coordinates to six decimal places
		tracker.latitude = location.getLatitude();
		tracker.longitude = location.getLongitude();
		// Example: a latitude of 37.4219999 gives 37421999.9, which rounds to 37422000, and
		// latitude is then rewritten as 37.422. The E6 integers also feed the GeoPoint below.
		tracker.latitudeE6 = (int)Math.round(tracker.latitude * 1e6);
		tracker.longitudeE6 = (int)Math.round(tracker.longitude * 1e6);
		tracker.latitude = tracker.latitudeE6 / 1.0e6;
		tracker.longitude = tracker.longitudeE6 / 1.0e6;
		tracker.altitude = location.getAltitude();
		tracker.accuracy = location.getAccuracy();
		tracker.speed = location.getSpeed();
		tracker.bearing = location.getBearing();
		// Speed is kept to three decimals and bearing to one, so a bearing of 123.456 becomes
		// 123.5.
		tracker.speed = (float)(Math.round(tracker.speed * 1000) / 1000.);
		tracker.bearing = (float)(Math.round(tracker.bearing * 10) / 10.);
		if (tracker.hasFix && (tracker.gpsStream != null))
		{
			String gpsLine = "GPS LL " + tracker.gpsChangeTime + " " + tracker.latitude + " " + tracker.longitude + " "
					+ tracker.altitude + " " + tracker.accuracy + " " + tracker.speed + " " + tracker.bearing;
			tracker.writeGpsRow(gpsLine + "\n");
		}
		
		// A network fix sets the target only when none exists yet, so a GPS target stays in place
		// until the next GPS fix replaces it.
		if (tracker.hasFix||(tracker.targetPoint == null))
		{
			//	Each newly acquired GPS point becomes the map target
			tracker.targetPoint = new GeoPoint(tracker.latitudeE6, tracker.longitudeE6);
		}
				
		if (!tracker.hasFix)
		{
			// The log label falls back to NETWORK when the extras gave no location type.
			String providerName = (tracker.fixProvider == null) ? "NETWORK" : tracker.fixProvider.toUpperCase();
			CellTracker.logDebug(providerName + " " + tracker.latitude + " " + tracker.longitude + " R " + tracker.accuracy + " dT " + (tracker.gpsChangeTime - tracker.utcTime));
		}
		
		CellTracker.updateMapDisplay(tracker);
		CellTracker.updateLocationDisplay(tracker, true);
		tracker.updateCellInfoView(false);
		if (tracker.cellStream != null)
		{
			// The source code is chosen by precedence: a GPS fix gives 4, otherwise a wifi fix
			// gives 5, otherwise 6.
			final int rowSource = (tracker.hasFix ? 4 : (tracker.wifiFix ? 5 : 6));
			tracker.writeCellRow(rowSource);
		}
		if (tracker.autoCenter)
		{
			tracker.animateToTarget();
		}
	}

	
	@Override
	public void onProviderDisabled(final String provider)
	{
		CellTracker.logMessage(provider + " disabled");
		tracker.provider = "none";

		// The chained assignment zeroes latitude, longitude and altitude. hasFix, the E6 fields
		// and targetPoint are not touched here.
		tracker.latitude = (tracker.longitude = (tracker.altitude = 0));
		tracker.speed = (tracker.bearing = 0);
		tracker.accuracy = 0;
		tracker.gpsChangeTime = 0;
		CellTracker.clearLocation(tracker);
	}
	
	
	@Override
	public void onProviderEnabled(final String provider)
	{
		CellTracker.logMessage(provider + " enabled");
	}
	
	
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
		CellTracker.logMessage(provider + " status: " + CellTracker.providerStatusName(status) + " " + status);
	}
}
