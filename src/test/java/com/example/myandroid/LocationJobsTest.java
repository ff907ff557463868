package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest extends TrackerHost {

	@Test
	public void gpsFixShowsLocationLogsItAndCentresTheMap() throws Exception {
		startTracker();
		Location gpsFix = fix(LocationManager.GPS_PROVIDER, 37.4219996, -122.084);
		gps.simulateLocation(gpsFix);
		idle();
		// 37.4219996 shows rounded to 37.42200, and the map centre is 37422000 millionths, rounded
		// rather than cut to 37421999; the cell row's source column reads 4.
		assertTrue(statusLine(4).startsWith("GPS 37.42200 -122.08400 10 "));
		assertTrue(statusLine(5).startsWith("R 5   vel 1.50 azi 90 "));
		assertTrue(logLines("gps_data_").contains("GPS LL " + gpsFix.getTime()
				+ " 37.422 -122.084 10.0 5.0 1.5 90.0"));
		assertEquals("4", cellColumns(-1, 1, 2));
		assertEquals(new GeoPoint(37422000, -122084000), tracker.mapView.getMapCenter());
	}

	@Test
	public void networkFixSoonAfterGpsFixIsIgnoredAndDisablingTheProviderZeroesTheFix() throws Exception {
		startTracker();
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		idle();
		gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.422, -122.084));
		idle();
		gps.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 37.5, -122.5));
		idle();
		assertTrue(statusLine(4).startsWith("GPS 37.42200 "));
		Location oldGpsFix = fix(LocationManager.GPS_PROVIDER, 37.43, -122.084);
		// Just over 100 s (100001 ms) old, so the network fix after it is shown, with source 6 in
		// its cell row.
		oldGpsFix.setTime(System.currentTimeMillis() - 100001);
		gps.simulateLocation(oldGpsFix);
		idle();
		gps.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 37.6, -122.5));
		idle();
		assertTrue(statusLine(4).startsWith("NETWORK 37.60000 -122.50000 "));
		assertEquals("6", cellColumns(-1, 1, 2));

		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		idle();
		assertTrue(statusLine(4).startsWith("NONE 0.00000 0.00000 "));
	}

	@Test
	public void gpsStatusEventsAreLoggedAndSatelliteCountsShown() throws Exception {
		startTracker();
		// No idle() in this test or the next: the shadow calls the GpsStatus and NMEA listeners at
		// once, on this thread.
		gps.simulateGnssStatusStarted();
		gps.simulateGnssStatusFirstFix(4350);
		// PRN 5 is used in the fix and PRN 12 is not, which gives S 1/2; SNR 30 prints without a
		// decimal and 20.5 with one.
		gps.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20.5f, 10f, 200f, false, false, false, false, 0f, false, 0f)
				.build());
		assertTrue(statusLine(5).contains(" S 1/2 "));
		gps.simulateGnssStatusStopped();
		assertEquals(List.of("GPS SL STARTED", "GPS SL TimetoFirstFix 4.35 sec",
				"GPS SL List of 2 satellites (1 used in fix):",
				"GPS PRN  5 A=Y E=Y U=Y SNR 30 azi  90.0 ele 45.0",
				"GPS PRN 12 A=N E=N U=N SNR 20.5 azi 200.0 ele 10.0", "GPS SL STOPPED"),
				logLines("gps_data_"));
	}

	@Test
	public void nmeaSentencesAreWrittenAndOthersOnlyLogged() throws Exception {
		startTracker();
		String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
		gps.simulateNmeaMessage(gga, 1000);
		gps.simulateNmeaMessage("$GLGSV,1,1,01,65,30,120,40*5A\r\n", 1001);
		// The X in the fix quality field makes the parse fail, which is logged under the NMEA tag,
		// and the count stays 8; all three sentences still land in the gps log.
		gps.simulateNmeaMessage(gga.replace(",1,08,", ",X,08,"), 1002);
		assertEquals(8, tracker.nmeaUsedSatelliteCount);
		List<String> gpsLog = logLines("gps_data_");
		assertEquals("NMEA 1000 " + gga.replace("\r\n", " "), gpsLog.get(0));
		assertEquals(3, gpsLog.size());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NMEA");
		assertTrue(logs.get(0).msg.startsWith("UNKNOWN $GLGSV,"));
		assertTrue(logs.get(1).msg.startsWith("FAILED PARSING $GPGGA,"));
	}

	private static long fixes = 0;

	/** A fix 2 s after the one before, as the device's minimum time asks */
	static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(10);
		location.setAccuracy(5);
		location.setSpeed(1.5f);
		location.setBearing(90);
		location.setTime(System.currentTimeMillis());
		// fixes only grows, so each fix's elapsed realtime is 2 s past the one before: the first
		// at 2 s, the third at 6 s.
		location.setElapsedRealtimeNanos(++fixes * 2000000000L);
		return location;
	}
}
