/*
 * Reacts to GPS engine status events by resetting, recording or refreshing the satellite state
 * held on the shared CellTracker. Start and stop events zero both the listener-derived and the
 * NMEA-derived satellite counts and mark time-to-first-fix as -1. A first-fix event stores the fix
 * time in milliseconds. A satellite-status event recounts the satellites and writes one padded
 * text row per satellite. Messages reach the GPS trace only while gpsStream is non-null, and the
 * location display is refreshed only when the counts differ from the values last shown.
 */
package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

/** Satellite tracking */
final class GpsStatusHandler implements GpsStatus.Listener
{
	/**
	 * Shared tracker whose fields this listener reads and overwrites; it is set once in the
	 * constructor.
	 */
	final CellTracker tracker;
	
	
	GpsStatusHandler(final CellTracker parent)
	{
		super();
		tracker = parent;
	}
	
	
	@Override
	public void onGpsStatusChanged(final int event)
	{
		//	Status Change: 1=started, 2=stopped, 3=first fix, 4=satellite status
		final GpsStatus gpsStatus = tracker.locationManager.getGpsStatus(null);
		
		// The status snapshot is fetched for every event, but only the first-fix and
		// satellite-status cases read it; any other event code matches no case and changes
		// nothing.
		switch (event)
		{
			case GpsStatus.GPS_EVENT_STARTED:
				tracker.visibleSatelliteCount = (tracker.usedSatelliteCount = 0);
				tracker.nmeaVisibleSatelliteCount = (tracker.nmeaUsedSatelliteCount = 0);
				// -1 marks that no fix has been obtained since the engine last started or stopped.
				tracker.timeToFirstFix = -1;
				
				String gpsStatusTextStart = "GPS SL STARTED";
				CellTracker.logError(gpsStatusTextStart);
				if (tracker.gpsStream != null)
				{
					tracker.writeGpsRow(gpsStatusTextStart + "\n");
				}
				break;
				
			case GpsStatus.GPS_EVENT_STOPPED:
				tracker.visibleSatelliteCount = (tracker.usedSatelliteCount = 0);
				tracker.nmeaVisibleSatelliteCount = (tracker.nmeaUsedSatelliteCount = 0);
				tracker.timeToFirstFix = -1;
				if (tracker.gpsStream != null)
				{
					tracker.writeGpsRow("GPS SL STOPPED" + "\n");
				}
				
				CellTracker.logError("GPS SL STOPPED");
				break;
				
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				tracker.timeToFirstFix = gpsStatus.getTimeToFirstFix();
				// Example: a getTimeToFirstFix of 4250 ms is logged as "4.25 sec".
				final String gpsStatusTextFirstFix = "GPS SL TimetoFirstFix " + (tracker.timeToFirstFix / 1000.0) + " sec";
				CellTracker.logError(gpsStatusTextFirstFix);
				if (tracker.gpsStream != null)
				{
					tracker.writeGpsRow(gpsStatusTextFirstFix + "\n");
				}
				break;
				
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				int usedCount = 0;
				int ephemerisCount = 0;
				int almanacCount = 0;
				int satelliteCount = 0;
				// This first pass only counts, so the header row with the totals can be written
				// before the per-satellite rows.
				for (GpsSatellite satellite : gpsStatus.getSatellites())
				{
					if (satellite.usedInFix())
					{
						usedCount++;
					}
					if (satellite.hasAlmanac())
					{
						almanacCount++;
					}
					if (satellite.hasEphemeris())
					{
						ephemerisCount++;
					}
					satelliteCount++;
				}
				
				tracker.visibleSatelliteCount = satelliteCount;
				tracker.usedSatelliteCount = usedCount;
				String gpsStatusTextList = "GPS SL List of " + tracker.visibleSatelliteCount + " satellites (" + usedCount + " used in fix):";
				
				if (tracker.gpsStream != null)
				{
					tracker.writeGpsRow(gpsStatusTextList + "\n");
				}
				
				// A second pass over getSatellites writes one row per satellite, each following
				// the header written above.
				for (GpsSatellite trackedSatellite : gpsStatus.getSatellites())
				{
					int prn = trackedSatellite.getPrn();
					float snr = trackedSatellite.getSnr();
					float azimuth = trackedSatellite.getAzimuth();
					float elevation = trackedSatellite.getElevation();
					boolean isUsed = trackedSatellite.usedInFix();
					boolean hasAlmanac = trackedSatellite.hasAlmanac();
					boolean hasEphemeris = trackedSatellite.hasEphemeris();
					
					//	Pad the values so the columns line up in the plain text output
					String gpsStatusTextPrn = "GPS PRN " + (prn < 10 ? " " : "") + prn;
					gpsStatusTextPrn += " A=" + CellTracker.yesNo(hasAlmanac);
					gpsStatusTextPrn += " E=" + CellTracker.yesNo(hasEphemeris);
					gpsStatusTextPrn += " U=" + CellTracker.yesNo(isUsed);
					
					// Whole SNR values print as an int padded to two characters, so 7.0 becomes "
					// 7"; fractional values print unpadded.
					if (CellTracker.isWhole(snr))
					{
						gpsStatusTextPrn += " SNR " + (snr < 10 ? " " : "") + (int)snr;
					}
					else
					{
						gpsStatusTextPrn += " SNR " + snr;
					}
					// Azimuth gets up to two leading spaces so values below 100 line up with
					// three-digit ones: 5.0 gets two spaces and 45.0 gets one.
					gpsStatusTextPrn += " azi " + (azimuth < 10 ? " " : "") + (azimuth < 100 ? " " : "") + azimuth;
					gpsStatusTextPrn += " ele " + (elevation < 10 ? " " : "") + elevation;
					
					if (tracker.gpsStream != null)
					{
						tracker.writeGpsRow(gpsStatusTextPrn + "\n");
					}
				}

				if (almanacCount > 0)
				{
					Log.e("GPS SL ", almanacCount + " have almanacs!");
				}
				
				if (ephemerisCount > 0)
				{
					Log.e("GPS SL ", ephemerisCount + " have ephemeris!");
				}
				if ((tracker.visibleSatelliteCount != tracker.lastVisibleSatelliteCount) || (tracker.usedSatelliteCount != tracker.lastUsedSatelliteCount))
				{
					//	Only refresh the display when the satellite counts change
					CellTracker.updateLocationDisplay(tracker, false);
					// Storing the counts only after a refresh means later events skip the display
					// update until the counts differ again.
					tracker.lastVisibleSatelliteCount = tracker.visibleSatelliteCount;
					tracker.lastUsedSatelliteCount = tracker.usedSatelliteCount;
				}
				
				break;
		}
	}
}
