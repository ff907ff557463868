/*
 * Handles battery and connectivity broadcasts for the shared CellTracker. A battery-changed intent
 * fills the battery fields, derives a percentage and updates the view. It stops updates and exits
 * when the level is 12 percent or less, when the battery reports overheating, or when the
 * temperature is 52 C or above. A battery-low intent stops and exits without any check, and
 * battery-okay restarts updates. Connectivity changes are only logged, power plug events are
 * ignored, and any other action is logged as unknown.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

/** Broadcast events like battery level changes or connectivity changes */
final class TrackerBroadcastReceiver extends BroadcastReceiver
{
	final CellTracker tracker;
	
	
	TrackerBroadcastReceiver(final CellTracker parent)
	{
		super();
		tracker = parent;
	}
	
	
	@Override
	public void onReceive(final Context context, final Intent bIntent)
	{
		final String bAction = bIntent.getAction();
		final String logLeader = CellTracker.logPrefix(bAction);
		
		if (bAction.equals(Intent.ACTION_BATTERY_CHANGED))
		{
			tracker.batteryHealth = bIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			tracker.batteryPlugged = bIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			tracker.batteryStatusCode = bIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			tracker.batteryRawLevel = bIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			tracker.batteryScale = bIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			//	Convert the level to a percentage, falling back to 50 when no usable value is reported
			if (tracker.batteryScale > 0)
			{
				// Integer division truncates, so a raw level of 45 with a scale of 200 gives 4500
				// / 200 = 22.
				tracker.batteryLevel = tracker.batteryRawLevel * 100 / tracker.batteryScale;
			}
			else if ((tracker.batteryRawLevel < 0) || (tracker.batteryRawLevel > 100))
			{
				tracker.batteryLevel = 50;
			} 
			else
			{
				tracker.batteryLevel = tracker.batteryRawLevel;
			}
			// These extras arrive in millivolts and tenths of a degree, so 4123 becomes 4.123 V
			// and 315 becomes 31.5 C; a missing extra gives 0.
			tracker.batteryVoltage = bIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
			tracker.batteryTemperature = bIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
			tracker.batteryTechnology = bIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			
			CellTracker.logMessage(logLeader + " " + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V " + tracker.batteryTemperature + " C " + tracker.batteryTechnology);
			tracker.updateBatteryView();
			
			CellTracker.logMessage(logLeader + " health: " + CellTracker.batteryHealthName(tracker.batteryHealth) + " status: " + CellTracker.batteryStatusName(tracker.batteryStatusCode) + " plugged: " + CellTracker.batteryPluggedName(tracker.batteryPlugged));
			
			// Nothing returns from this block, so the heat check below still runs after it.
			if (tracker.batteryLevel <= 12)
			{
				tracker.stopUpdates();
				tracker.showToast("Battery low (" + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V)");
				tracker.showToast("Shutting down");
				tracker.exitApp();
			}
			
			if ((tracker.batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) ||
				(tracker.batteryTemperature >= 52.0f))
			{
				tracker.stopUpdates();
				tracker.showToast("Battery too hot (" + tracker.batteryTemperature + " C)");
				tracker.showToast("Shutting down");
				tracker.exitApp();
			}
		}
		else if (bAction.equals(Intent.ACTION_BATTERY_LOW))
		{
			tracker.stopUpdates();
			tracker.showToast("Battery low");
		    tracker.showToast("Shutting down");
			tracker.exitApp();
		}
		else if (bAction.equals(Intent.ACTION_BATTERY_OKAY))
		{
			tracker.showToast("Battery OKAY");
			// Restarts the updates that the low-battery paths stop.
			tracker.startUpdates();
		}
		else if (bAction.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			final NetworkInfo networkInfo = bIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			CellTracker.logDebug(logLeader + " " + CellTracker.describeNetwork(networkInfo));
		}
		else if (bAction.equals(Intent.ACTION_POWER_CONNECTED) || bAction.equals(Intent.ACTION_POWER_DISCONNECTED))
		{
			//	Ignore this for now
		}
		else
		{
			CellTracker.logError("onReceive: unknown broadcast action " + bAction);
		}
	}
}
