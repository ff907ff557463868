package com.example.myandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest extends TrackerHost {

	@Test
	public void startShowsOperatorCellAndItsPosition() {
		startTracker();
		assertEquals("MCC:MNC 310:260 Example Mobile", statusLine(6).substring(0, 30));
	}
}
