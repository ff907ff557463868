/*
 * Checks CellTracker's NMEA field parsers, including short fields, the 5000-row rollover of both
 * logs, and the void results that ReflectionInvoker logs.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TrackerHost {

	@Test
	public void nmeaFieldsParseToDegreesMillisecondsDatesAndMeters() {
		// ddmm.mmm: 48 + 7.038 / 60 = 48.1173; W makes the value negative, and "480" gives 0.
		assertEquals(48.1173, CellTracker.parseCoordinate("4807.038", "N"), 1e-9);
		assertEquals(-11.5166667, CellTracker.parseCoordinate("01131.000", "W"), 1e-7);
		assertEquals(0.0, CellTracker.parseCoordinate("480", "N"), 0);
		// 12 h 35 m 19.25 s is 45319250 ms; ddmmyy 230394 gives 19940323 and 010562 gives
		// 20620501; short fields give 0; 100 F is 100 × 0.3048 m.
		assertEquals(45319250L, CellTracker.parseUtcTime("123519.25"));
		assertEquals(0L, CellTracker.parseUtcTime("1235"));
		assertEquals(19940323, CellTracker.parseDate("230394"));
		assertEquals(20620501, CellTracker.parseDate("010562"));
		assertEquals(0, CellTracker.parseDate("0101"));
		assertEquals(545.4f, CellTracker.parseAltitude("545.4", "M"), 0);
		assertEquals(30.48f, CellTracker.parseAltitude("100", "F"), 1e-4);
	}

	@Test
	public void logFilesRollOverAfter5000Rows() throws Exception {
		startTracker();
		File firstCellFile = logFile("cell_data_");
		// The start left the cell header and one row, so this loop makes 5001 cell lines; the next
		// row still lands there, and then a new cell file holds only the header.
		for (int row = 1; row < 5000; row++) {
			tracker.writeCellRow(2);
			tracker.writeGpsRow("GPS row\n");
		}
		assertEquals(5001, logLines("cell_data_").size());
		// logFile takes the greatest name, so the new files are found only if their names sort
		// after the old ones.
		Thread.sleep(1000);
		tracker.writeCellRow(2);
		tracker.writeGpsRow("GPS row\n");
		tracker.writeGpsRow("GPS row\n");
		assertEquals(5002, Files.readAllLines(firstCellFile.toPath()).size());
		assertEquals(1, logLines("cell_data_").size());
		assertEquals(0, logLines("gps_data_").size());
	}

	@Test
	public void reflectionLogsVoidResultsOfBothOverloads() {
		// -1 calls clear() without an argument, and 5 passes 5 to ensureCapacity; both void
		// results are logged as null.
		ReflectionInvoker.invokeMethodAndLog("java.util.ArrayList", "clear", -1);
		ReflectionInvoker.invokeMethodAndLog("java.util.ArrayList", "ensureCapacity", 5);
		assertTrue(ShadowLog.getLogsForTag("Reflection").stream()
				.anyMatch(log -> log.msg.equals("java.util.ArrayList.clear() RESULT: null")));
		assertTrue(ShadowLog.getLogsForTag("Reflection").stream()
				.anyMatch(log -> log.msg.equals("java.util.ArrayList.ensureCapacity(5) RESULT: null")));
	}
}
