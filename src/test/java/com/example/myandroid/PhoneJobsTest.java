package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest extends TrackerHost {

	@Test
	public void startShowsOperatorCellAndItsPositionAndOpensBothLogs() throws Exception {
		startTracker();
		// Operator 310260 shows as 310:260, and CID 20510 shows as 501E in hex.
		assertTrue(statusLine(6).startsWith("MCC:MNC 310:260 Example Mobile "));
		assertTrue(statusLine(1).startsWith("GSM 0:7033:20510 (501E) (0) "));
		assertTrue(statusLine(7).startsWith("MMAP 37.42200 -122.08410 1100 "));
		List<String> cellLog = logLines("cell_data_");
		assertTrue(cellLog.get(0).startsWith("id,source,mUTC,c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon,s_dt,gsmSignalStrength,"));
		// Row 1, the first after the header, has source 1 and holds LAC 7033 and CID 20510 in
		// columns 5 and 6.
		assertEquals("1,7033,20510", cellColumns(1, 1, 2) + "," + cellColumns(1, 5, 7));
		assertTrue(logFile("gps_data_").exists());
		assertTrue(ShadowLog.getLogsForTag("CellTracker").stream()
				.anyMatch(log -> log.msg.equals("External IP 127.0.0.1")));
	}

	@Test
	public void gsmCellChangeShowsHexIdAndAsksPositionOfKnownAndUnknownCells() throws Exception {
		startTracker();
		phone.setCellLocation(gsmCell(LAC, 20511));
		assertTrue(statusLine(1).startsWith("GSM 0:7033:20511 (501F) (1) "));
		assertTrue(statusLine(7).startsWith("MMAP 37.41980 -122.07830 900 "));
		assertEquals("1,7033,20511", cellColumns(-1, 1, 2) + "," + cellColumns(-1, 5, 7));

		// StandInServer answers code 1 when no line of stubs/cells.csv matches, which shows as
		// MMAP CODE: 1; 99 is 063 in hex.
		phone.setCellLocation(gsmCell(LAC, 99));
		assertTrue(statusLine(1).startsWith("GSM 0:7033:99 (063) "));
		assertTrue(statusLine(7).startsWith("MMAP CODE: 1 for 310:"));
	}

	@Test
	public void signalStrengthsFillSignalEvdoAndLteLines() throws Exception {
		startTracker();
		// Only toString is overridden, so the app reads these numbers from the text: GSM ASU 12
		// and BER 0, EvDo dBm -95, SNR 8 and EcIo -100, which shows in tenths as -10.0.
		phone.setSignalStrength(eraSignalStrength("SignalStrength: 12 0 -85 -90 -95 -100 8 25 -95 -10 30 5 gsm|lte"));
		assertTrue(statusLine(2).startsWith("GSM ASU 12 BER 0 "));
		assertTrue(statusLine(3).startsWith("EvDo dBm -95  SNR 8 EcIo -10.0 UNKNOWN "));
		assertTrue(statusLine(6).startsWith("LTE SS 25 dBm -95  -10 30 CQI 5 "));
		assertEquals("2", cellColumns(-1, 1, 2));
		assertEquals("12,0,-95,8,-100", cellColumns(-1, 10, 15));
	}

	@Test
	public void dataConnectionStateIsLoggedWithItsNetworkType() throws Exception {
		startTracker();
		// Calls the registered listener directly; the row gets source 3, and HSPAP shows as HSPA+.
		phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_HSPAP);
		assertEquals("3", cellColumns(-1, 1, 2));
		assertEquals("HSPA+", cellColumns(-1, 16, 17));
	}

	@Test
	public void cdmaCellChangeConvertsBasePositionOnlyWhenInRange() throws Exception {
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		// Integer.MAX_VALUE is not converted, so both raw values reach the cell row.
		phone.setCellLocation(cdmaCell(Integer.MAX_VALUE, Integer.MAX_VALUE));
		startTracker();
		assertTrue(statusLine(6).startsWith("MCC:MNC "));
		assertTrue(statusLine(7).startsWith("MMAP 37.40000 -122.10000 2500 "));
		assertTrue(logLines("cell_data_").get(0).contains(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon,s_dt,CDMA_dBm,"));
		assertEquals("4,7,1234,2147483647,2147483647", cellColumns(-1, 4, 9));

		// The values are in quarter seconds: 538560 / 14400 = 37.4 and -1758240 / 14400 = -122.1.
		phone.setCellLocation(cdmaCell(538560, -1758240));
		assertEquals("BASE 37.40000 -122.10000", statusLine(6).substring(0, 24));
		assertEquals("37.4,-122.1", cellColumns(-1, 7, 9));
	}

	/** A SignalStrength that reads as the phones of the app's era wrote it */
	static SignalStrength eraSignalStrength(String text) {
		return new SignalStrength() {
			@Override
			public String toString() {
				return text;
			}
		};
	}

	static CdmaCellLocation cdmaCell(int quarterSecondsLatitude, int quarterSecondsLongitude) {
		CdmaCellLocation cell = new CdmaCellLocation();
		// The arguments are base station 1234, then latitude and longitude, then system 4 and
		// network 7; the CDMA row lists these as SID 4, NID 7 and BID 1234.
		cell.setCellLocationData(1234, quarterSecondsLatitude, quarterSecondsLongitude, 4, 7);
		return cell;
	}
}
