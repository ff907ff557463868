/*
 * Writes each raw NMEA sentence to the GPS trace, then splits it on commas, strips the checksum
 * from the last field and dispatches on the sentence tag. GSV sentences update the NMEA
 * visible-satellite count, and GGA sentences with a nonzero fix quality update the NMEA
 * used-satellite count. Other recognised fields go through CellTracker's parse helpers. Any
 * exception raised while parsing is caught and logged, so a malformed sentence never reaches the
 * caller.
 */
package com.example.myandroid;

import android.location.GpsStatus;
import android.util.Log;

/** Low level NMEA report parser */
final class NmeaHandler implements GpsStatus.NmeaListener
{
	final CellTracker tracker;
	
	
	NmeaHandler(final CellTracker parent)
	{
		super();
		tracker = parent;
	}

	
	@Override
	public void onNmeaReceived(final long now, final String nmeaString)
	{
		final String traceString = "NMEA " + now + " " + nmeaString;
		if (tracker.gpsStream != null)
		{
			// Carriage returns are replaced by spaces, and unlike the other trace rows no newline
			// is appended here.
			tracker.writeGpsRow(traceString.replace('\r', ' '));
		}
		
		try
		{
			final String[] nmeaSentences = nmeaString.split(",");
			int sentenceLength = nmeaSentences.length;
			// A string made only of commas splits into zero tokens, so this check keeps the
			// sentenceLength - 1 index in range.
			if (sentenceLength != 0)
			{
				//	Last token should carry the checksum, remove it
				int checksumIndex = nmeaSentences[sentenceLength - 1].lastIndexOf("*");
				if (checksumIndex >= 0)
				{
					// Example: a last token of "4A*5C" becomes "4A"; a token with no '*' is kept
					// whole.
					nmeaSentences[sentenceLength - 1] = nmeaSentences[sentenceLength - 1].substring(0, checksumIndex);
				}
				
				if (0 == nmeaSentences[0].compareTo("$GPGSV"))
				{
					// Sentences with 19 or fewer fields are skipped without any log entry.
					if (sentenceLength > 19)
					{
						CellTracker.parseIntOrZero(nmeaSentences[1]);
						CellTracker.parseIntOrZero(nmeaSentences[2]);
						int satellitesInView = CellTracker.parseIntOrZero(nmeaSentences[3]);
						if (satellitesInView != tracker.nmeaVisibleSatelliteCount)
						{
							tracker.nmeaVisibleSatelliteCount = satellitesInView;
						}
					}
				}
				else if (0 == nmeaSentences[0].compareTo("$GPGSA"))
				{
					if (sentenceLength > 17)
					{
						//	Field 2 is the fix mode: 1 no fix, 2 2D fix, 3 3D fix
						int fixMode = CellTracker.parseIntOrZero(nmeaSentences[2]);
						if (fixMode > 1)
						{
							CellTracker.parseFloatOrZero(nmeaSentences[15]);		//	Position DOP
							CellTracker.parseFloatOrZero(nmeaSentences[16]);		//	Horizontal DOP
							CellTracker.parseFloatOrZero(nmeaSentences[17]);		//	Vertical DOP
						}
					}
				}
				else if (0 == nmeaSentences[0].compareTo("$GPGGA"))
				{
					if (sentenceLength > 12)
					{
						CellTracker.parseUtcTime(nmeaSentences[1]);
						CellTracker.parseCoordinate(nmeaSentences[2], nmeaSentences[3]);
						CellTracker.parseCoordinate(nmeaSentences[4], nmeaSentences[5]);
						// Field 6 is the GGA fix quality, where zero means no fix, so the
						// used-satellite count is taken only from sentences that have a fix.
						if (CellTracker.parseIntOrZero(nmeaSentences[6]) != 0)
						{
							int gSatellites = CellTracker.parseIntOrZero(nmeaSentences[7]);
							if (gSatellites != tracker.nmeaUsedSatelliteCount)
							{
								tracker.nmeaUsedSatelliteCount = gSatellites;
							}
							CellTracker.parseFloatOrZero(nmeaSentences[8]);
							CellTracker.parseAltitude(nmeaSentences[9], nmeaSentences[10]);
							CellTracker.parseAltitude(nmeaSentences[11], nmeaSentences[12]);
						}
					}
				}
				else if (0 == nmeaSentences[0].compareTo("$GPRMC"))
				{
					if (sentenceLength > 11)
					{
						CellTracker.parseUtcTime(nmeaSentences[1]);

						// RMC status "A" marks valid data. With any other status the position
						// fields are skipped, although the time above is still parsed.
						if (nmeaSentences[2].equals("A"))
						{
							CellTracker.parseCoordinate(nmeaSentences[3], nmeaSentences[4]);
							CellTracker.parseCoordinate(nmeaSentences[5], nmeaSentences[6]);
							CellTracker.parseFloatOrZero(nmeaSentences[7]);
							CellTracker.parseFloatOrZero(nmeaSentences[8]);
							CellTracker.parseDate(nmeaSentences[9]);
						}
					}
				}
				else
				{
					Log.e("NMEA", "UNKNOWN " + nmeaString);
				}
			}
		} catch (Exception e)
		{
			Log.e("NMEA", "FAILED PARSING " + nmeaString);
		}
	}
}
