package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import host.ShadowGpsLocationManager;
import host.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The host's part: the stand-in server up and a GSM phone in a known cell, then CellTracker. */
abstract class TrackerHost {
	static final int LAC = 7033;
	static final int CID = 20510;
	ShadowTelephonyManager phone;
	ShadowGpsLocationManager gps;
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

	CellTracker startTracker() {
		tracker = Robolectric.buildActivity(CellTracker.class).setup().get();
		gps = Shadow.extract(tracker.locationManager);
		return tracker;
	}

	String statusLine(int line) {
		int id = tracker.getResources().getIdentifier("txt_message_" + line, "id", tracker.getPackageName());
		return ((TextView) tracker.findViewById(id)).getText().toString();
	}

	static File logFile(String prefix) {
		File[] files = new File(Environment.getExternalStorageDirectory(), "CellTracker")
				.listFiles((dir, name) -> name.startsWith(prefix));
		return files.length == 1 ? files[0] : null;
	}

	static List<String> logLines(String prefix) throws IOException {
		return Files.readAllLines(logFile(prefix).toPath());
	}
}
