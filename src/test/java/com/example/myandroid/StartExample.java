package com.example.myandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts CellTracker as its host would and prints what it shows and where it logs. */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends TrackerHost {

	@Test
	public void start() {
		// Asserts nothing, so it passes whenever the tracker starts and both logs exist.
		startTracker();
		for (int line = 1; line <= 8; line++) {
			System.out.println(line + ": " + statusLine(line));
		}
		System.out.println("cell log: " + logFile("cell_data_"));
		System.out.println("GPS log:  " + logFile("gps_data_"));
	}
}
