package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import java.util.List;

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

	@Test
	public void cdmaCellChangeConvertsBasePositionOnlyWhenInRange() throws Exception {
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		phone.setCellLocation(cdmaCell(Integer.MAX_VALUE, Integer.MAX_VALUE));
		startTracker();
		assertTrue(statusLine(6).startsWith("MCC:MNC "));
		assertEquals("2147483647,2147483647", cellColumns(-1, 7, 9));

		phone.setCellLocation(cdmaCell(538560, -1758240));
		assertEquals("BASE 37.40000 -122.10000", statusLine(6).substring(0, 24));
		assertEquals("37.4,-122.1", cellColumns(-1, 7, 9));
	}

	static CdmaCellLocation cdmaCell(int quarterSecondsLatitude, int quarterSecondsLongitude) {
		CdmaCellLocation cell = new CdmaCellLocation();
		cell.setCellLocationData(1234, quarterSecondsLatitude, quarterSecondsLongitude, 4, 7);
		return cell;
	}

	/** Columns from..to (exclusive) of a cell log row; a negative row counts from the end. */
	static String cellColumns(int row, int from, int to) throws Exception {
		List<String> lines = logLines("cell_data_");
		String[] columns = lines.get(row < 0 ? lines.size() + row : row).split(",");
		return String.join(",", java.util.Arrays.copyOfRange(columns, from, to));
	}
}
