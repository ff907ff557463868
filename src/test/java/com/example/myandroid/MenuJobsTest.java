/*
 * Clicks CellTracker's options menu and checks the marked titles, the map mode and centre, the
 * location request, a save's toasts and files, and settings kept across a restart. Items 3 to 10
 * form four pairs, each with one choice marked by a trailing *.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.view.Menu;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends TrackerHost {

	@Test
	public void menuChangesSettingsAndItsMarksFollow() {
		startTracker();
		assertEquals(List.of("Map View *", "Satellite ", "Auto Center *", "Don't Center ", "Small Step 2.0 m *",
				"Large Step 20.0 m ", "Short Time 1000 msec *", "Long Time 10000 msec "), titles());
		// Items 4, 6, 8 and 10 pick the second of each pair: satellite, no centring, 20 m steps
		// and 10000 ms, which the network request then carries.
		for (int item : new int[] { 4, 6, 8, 10 }) {
			shadowOf(tracker).clickMenuItem(item);
		}
		assertEquals(List.of("Map View ", "Satellite *", "Auto Center ", "Don't Center *", "Small Step 2.0 m ",
				"Large Step 20.0 m *", "Short Time 1000 msec ", "Long Time 10000 msec *"), titles());
		assertTrue(tracker.mapView.isSatellite());
		assertRequest(10000, 20);

		// Picking Auto Center again moves the map to this targetPoint.
		tracker.targetPoint = new GeoPoint(37422000, -122084000);
		for (int item : new int[] { 3, 5, 7, 9 }) {
			shadowOf(tracker).clickMenuItem(item);
		}
		assertFalse(tracker.mapView.isSatellite());
		assertEquals(tracker.targetPoint, tracker.mapView.getMapCenter());
		assertRequest(1000, 2);
	}

	@Test
	public void saveStartsNewFilesAndSaysSo() throws Exception {
		startTracker();
		// Taken before the save, so these name the files the toasts report; afterwards logLines
		// reads the newer cell file, which holds only its header.
		File cellFile = logFile("cell_data_");
		File gpsFile = logFile("gps_data_");
		shadowOf(tracker).clickMenuItem(1);
		assertTrue(ShadowToast.showedToast("Saved: " + cellFile + " with 1 lines"));
		assertTrue(ShadowToast.showedToast("Saved: " + gpsFile + " with 0 lines"));
		assertEquals(1, logLines("cell_data_").size());
		assertTrue(logLines("cell_data_").get(0).startsWith("id,source,"));
	}

	@Test
	public void settingsAreSavedOnPauseAndRestoredOnResume() {
		startTracker();
		shadowOf(tracker).clickMenuItem(8);
		shadowOf(tracker).clickMenuItem(10);
		tracker.mapController.setZoom(12);
		// Pausing stores minTime, minDistance and zoom in the activity's preferences; the second
		// startTracker builds a new activity that reads them back.
		controller.pause().stop().destroy();
		SharedPreferences preferences = tracker.getPreferences(Context.MODE_PRIVATE);
		assertEquals(10000, preferences.getInt("minTime", 0));
		assertEquals(20f, preferences.getFloat("minDistance", 0), 0);
		assertEquals(12, preferences.getInt("zoom", 0));

		startTracker();
		assertEquals(12, tracker.zoomLevel);
		assertRequest(10000, 20);
	}

	private List<String> titles() {
		Menu menu = new RoboMenu(tracker);
		// onPrepareOptionsMenu sets the marks, so the titles follow the current settings.
		tracker.onPrepareOptionsMenu(menu);
		return List.of(3, 4, 5, 6, 7, 8, 9, 10).stream()
				.map(item -> menu.findItem(item).getTitle().toString()).toList();
	}

	private void assertRequest(long minTime, float minDistance) {
		// The first request held for the network provider carries the menu's time as its interval
		// and its step as its minimum distance.
		LocationRequest request = gps.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
		assertEquals(minTime, request.getIntervalMillis());
		assertEquals(minDistance, request.getMinUpdateDistanceMeters(), 0);
	}
}
