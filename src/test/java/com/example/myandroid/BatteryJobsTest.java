package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryJobsTest extends TrackerHost {

	@Test
	public void batteryLineThenLowBatteryStopsAndExitsAndOkayRestarts() {
		startTracker();
		// Sticky, so the intent is also kept for receivers registered later; 312 tenths shows as
		// 31.2 C.
		tracker.sendStickyBroadcast(battery(80, 100, BatteryManager.BATTERY_HEALTH_GOOD, 312));
		idle();
		assertTrue(statusLine(8).startsWith("USB 80% 4.15 V 31.2 C Li-ion "));

		// 12% asks for exit status 0. asksToExit refuses the exit, so the test can go on to see
		// the wake lock released and then taken again on BATTERY_OKAY.
		assertTrue(asksToExit(() -> broadcast(battery(12, 100, BatteryManager.BATTERY_HEALTH_GOOD, 300))));
		assertTrue(ShadowToast.showedToast("Shutting down"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void exitsOnlyBelowThirteenPercentOrWhenHotOrOnBatteryLow() {
		startTracker();
		// 13% at 51.9 C does not exit; 52.0 C, OVERHEAT health or ACTION_BATTERY_LOW each do.
		assertFalse(asksToExit(() -> broadcast(battery(13, 100, BatteryManager.BATTERY_HEALTH_GOOD, 519))));
		assertTrue(asksToExit(() -> broadcast(battery(80, 100, BatteryManager.BATTERY_HEALTH_GOOD, 520))));
		assertTrue(asksToExit(() -> broadcast(battery(80, 100, BatteryManager.BATTERY_HEALTH_OVERHEAT, 300))));
		assertTrue(asksToExit(() -> broadcast(new Intent(Intent.ACTION_BATTERY_LOW))));
	}

	@Test
	public void percentageFallsBackWithoutAScale() {
		startTracker();
		// 45 of 200 gives 22%, with the half dropped; with scale 0, level 70 shows as 70% and 150
		// as 50%.
		broadcast(battery(45, 200, BatteryManager.BATTERY_HEALTH_GOOD, 300));
		assertEquals("USB 22% ", statusLine(8).substring(0, 8));
		broadcast(battery(70, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300));
		assertEquals("USB 70% ", statusLine(8).substring(0, 8));
		broadcast(battery(150, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300));
		assertEquals("USB 50% ", statusLine(8).substring(0, 8));
	}

	/** A battery on USB at 4.15 V; temperature in tenths of a degree */
	static Intent battery(int level, int scale, int health, int temperature) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4150)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
	}
}
