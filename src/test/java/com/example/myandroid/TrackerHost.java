/*
 * Before each test, starts StandInServer and puts a GSM phone on operator 310260 in cell LAC 7033,
 * CID 20510. startTracker then runs CellTracker to resumed and keeps its LocationManager shadow in
 * gps. The helpers read status lines, the newest log file of a prefix and cell row columns,
 * deliver broadcasts and queued work, and catch requests to exit.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import host.ShadowGpsLocationManager;
import host.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The host's part: the stand-in server up and a GSM phone in a known cell, then CellTracker. */
abstract class TrackerHost {
	static final int LAC = 7033;
	static final int CID = 20510;
	ShadowTelephonyManager phone;
	ShadowGpsLocationManager gps;
	ActivityController<CellTracker> controller;
	CellTracker tracker;

	@Before
	public void setUpHost() throws IOException {
		StandInServer.start();
		Context context = RuntimeEnvironment.getApplication();
		phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		phone.setSimOperator("310260");
		phone.setNetworkOperator("310260");
		phone.setNetworkOperatorName("Example Mobile");
		phone.setCellLocation(gsmCell(LAC, CID));
	}

	static GsmCellLocation gsmCell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		return cell;
	}

	void startTracker() {
		controller = Robolectric.buildActivity(CellTracker.class).setup();
		tracker = controller.get();
		// Shadow.extract casts to the field's type, so this needs ShadowGpsLocationManager to be
		// the shadow in use.
		gps = Shadow.extract(tracker.locationManager);
	}

	String statusLine(int line) {
		int id = tracker.getResources().getIdentifier("txt_message_" + line, "id", tracker.getPackageName());
		return ((TextView) tracker.findViewById(id)).getText().toString();
	}

	/** The newest log file whose name starts with prefix */
	static File logFile(String prefix) {
		File[] files = new File(Environment.getExternalStorageDirectory(), "CellTracker")
				.listFiles((dir, name) -> name.startsWith(prefix));
		// Sorted by name, the last file is taken as the newest; with no match the index is -1 and
		// this throws.
		Arrays.sort(files);
		return files[files.length - 1];
	}

	static List<String> logLines(String prefix) throws IOException {
		return Files.readAllLines(logFile(prefix).toPath());
	}

	/** Columns from..to (exclusive) of a cell log row; a negative row counts from the end. */
	static String cellColumns(int row, int from, int to) throws Exception {
		List<String> lines = logLines("cell_data_");
		// With 5 lines, row -1 gets lines.get(4); from 5 to 7 yields columns 5 and 6 joined by a
		// comma.
		String[] columns = lines.get(row < 0 ? lines.size() + row : row).split(",");
		return String.join(",", Arrays.copyOfRange(columns, from, to));
	}

	void broadcast(Intent intent) {
		tracker.sendBroadcast(intent);
		idle();
	}

	/** Delivers what the device has queued for the app */
	static void idle() {
		// Runs what is queued on the main looper at this point.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action with the process's exit refused, and tells whether the app asked for it. */
	static boolean asksToExit(Runnable action) {
		// checkPermission allows everything, which also lets the finally block remove this
		// manager; only exit is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			return false;
		} catch (RuntimeException refused) {
			// The refusal may come wrapped, so the whole cause chain is searched; only status 0
			// counts, and anything else is rethrown.
			for (Throwable cause = refused; cause != null; cause = cause.getCause()) {
				if ("exit 0".equals(cause.getMessage())) {
					return true;
				}
			}
			throw refused;
		} finally {
			System.setSecurityManager(null);
		}
	}
}
