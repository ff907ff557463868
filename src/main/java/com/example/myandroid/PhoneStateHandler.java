package com.example.myandroid;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/** High level monitor for mobile network state changes */
final class PhoneStateHandler extends PhoneStateListener
{
	final CellTracker tracker;
	
	
	PhoneStateHandler(final CellTracker parent)
	{
		super();
		tracker = parent;
	}

	
	@Override
	public void onCellLocationChanged(final CellLocation location)
	{
		super.onCellLocationChanged(location);
		
		// Both timestamps get the same wall-clock value.
		tracker.cellChangeTime = (tracker.utcTime = System.currentTimeMillis());
		// Integer.MAX_VALUE marks "no base station position". Only the CDMA branch can replace it.
		tracker.baseLatitudeE6 = Integer.MAX_VALUE;
		tracker.baseLongitudeE6 = Integer.MAX_VALUE;
		tracker.basePositionDecimal = false;
		
		switch (tracker.phoneType)
		{
			case TelephonyManager.PHONE_TYPE_GSM:
				// phoneType must match the CellLocation subclass delivered, or this cast throws
				// ClassCastException.
				final GsmCellLocation gsmLocation = (GsmCellLocation)location;
				tracker.gsmCid = gsmLocation.getCid();
				tracker.gsmLac = gsmLocation.getLac();
				int gsmMmapCode = tracker.queryMmap(tracker.mobileCountryCode, tracker.mobileNetworkCode, tracker.gsmLac, tracker.gsmCid, true);
				tracker.updateMmapView(gsmMmapCode);
				// simNetworkCode and lastGsmLac hold the last network code and LAC seen.
				// updateNetworkInfo runs only when either changes, and it runs before they are
				// updated.
				if ((tracker.mobileNetworkCode != tracker.simNetworkCode) || (tracker.gsmLac != tracker.lastGsmLac))
				{
					tracker.updateNetworkInfo();
					tracker.simNetworkCode = tracker.mobileNetworkCode;
					tracker.lastGsmLac = tracker.gsmLac;
				}
				if (tracker.gsmCid != tracker.lastGsmCid)
				{
					tracker.lastGsmCid = tracker.gsmCid;
				}
				break;
				
			case TelephonyManager.PHONE_TYPE_CDMA:
				final CdmaCellLocation cdmaLocation = (CdmaCellLocation)location;
				tracker.cdmaBid = cdmaLocation.getBaseStationId();
				tracker.cdmaNid = cdmaLocation.getNetworkId(); 		   	
				tracker.cdmaSid = cdmaLocation.getSystemId();				
				tracker.baseLatitudeE6 = cdmaLocation.getBaseStationLatitude();	//	Estimated location of serving Base Station
				tracker.baseLongitudeE6 = cdmaLocation.getBaseStationLongitude();
				// Values outside these bounds are left as delivered, and basePositionDecimal
				// stays false.
				if ((tracker.baseLatitudeE6 >= -1296000) &&
					(tracker.baseLatitudeE6 <= 1296000) &&
					(tracker.baseLongitudeE6 >= -2592000) &&
					(tracker.baseLongitudeE6 <= 2592000))
				{
					//	Base station position is within range, so convert quarter arc-seconds to E6 notation
					tracker.baseLatitudeE6 = tracker.baseLatitudeE6 * 625 / 9;
					// 625/9 degrees-per-million per quarter arc-second, e.g. 14400 becomes
					// 1,000,000 (one degree). Multiplying first keeps precision, and 2592000 * 625
					// = 1,620,000,000 still fits in an int.
					tracker.baseLongitudeE6 = tracker.baseLongitudeE6 * 625 / 9;
					tracker.basePositionDecimal = true;
				}
				
				// For CDMA, SID, NID and BID take the places of MNC, LAC and CID, with the final
				// flag false.
				int cdmaMmapCode = tracker.queryMmap(tracker.mobileCountryCode, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
				tracker.updateMmapView(cdmaMmapCode);
				if ((tracker.cdmaSid != tracker.lastCdmaSid) || (tracker.cdmaNid != tracker.lastCdmaNid))
				{
					tracker.updateNetworkInfo();
					tracker.lastCdmaSid = tracker.cdmaSid;
					tracker.lastCdmaNid = tracker.cdmaNid;
				}
				if (tracker.cdmaBid != tracker.lastCdmaBid)
				{
					tracker.lastCdmaBid = tracker.cdmaBid;
				}
				break;

			default:
				break;
		}
		
		// Cell changes pass true here. Signal and location handlers pass false.
		tracker.updateCellInfoView(true);
		if (tracker.basePositionDecimal)
		{
			tracker.updateStatusLine(2);
		}
		if (tracker.cellStream != null)
		{
			// Row argument 1 is used for cell changes, 2 for signal, 3 for data state, and 4 to 6
			// for location fixes.
			tracker.writeCellRow(1);
		}
		if (tracker.autoCenter)
		{
			tracker.animateToTarget();
		}
	}
	
	
	@Override
	public void onDataConnectionStateChanged(final int iState, final int iDataNetworkType)
	{
		super.onDataConnectionStateChanged(iState, iDataNetworkType);
		
		tracker.networkChangeTime = (tracker.utcTime = System.currentTimeMillis());
		tracker.networkType = iDataNetworkType;
		tracker.dataState = iState;
		
		final String strDataState = CellTracker.dataStateName(tracker.dataState);
		CellTracker.logMessage("DATA " + strDataState + " " + CellTracker.networkTypeName(tracker.networkType));
		tracker.updateEvdoView();
		
		if (tracker.cellStream != null)
		{
			tracker.writeCellRow(3);
		}
		if (tracker.autoCenter)
		{
			tracker.animateToTarget();
		}
	}

	
	@Override
	public void onSignalStrengthsChanged(final SignalStrength signalStrength)
	{
		super.onSignalStrengthsChanged(signalStrength);
		tracker.utcTime = System.currentTimeMillis();
		tracker.signalChangeTime = tracker.utcTime;
		tracker.signalIsGsm = signalStrength.isGsm();
		
		final String strRawSignal = signalStrength.toString();
		CellTracker.logMessage(strRawSignal);
				
		//	Pick the individual values out of the space separated text by position
		final String[] signalTokens = strRawSignal.split(" ");
		final int tokensLength = signalTokens.length;
		// Token 0 is skipped. Strings too short for a group leave that group's fields at their
		// previous values.
		if (tokensLength >= 8)
		{
			tracker.gsmAsu = CellTracker.parseIntOrZero(signalTokens[1]);
			tracker.gsmBitErrorRate = CellTracker.parseIntOrZero(signalTokens[2]);
			tracker.cdmaDbm = CellTracker.parseIntOrZero(signalTokens[3]);
			tracker.cdmaEcIo = CellTracker.parseIntOrZero(signalTokens[4]);
			tracker.evdoDbm = CellTracker.parseIntOrZero(signalTokens[5]);
			tracker.evdoEcIo = CellTracker.parseIntOrZero(signalTokens[6]);
			tracker.evdoSnr = CellTracker.parseIntOrZero(signalTokens[7]);
			if (tokensLength >= 13)
			{
			tracker.lteSs = CellTracker.parseIntOrZero(signalTokens[8]);
			tracker.lteDbm = CellTracker.parseIntOrZero(signalTokens[9]);
			tracker.lteRsrq = CellTracker.parseIntOrZero(signalTokens[10]);
			tracker.lteSnr = CellTracker.parseIntOrZero(signalTokens[11]);
			tracker.lteCqi = CellTracker.parseIntOrZero(signalTokens[12]);
				if (tokensLength >= 14)
				{
					tracker.voiceType = signalTokens[13];
					// "gsm|lte" sets voiceIsGsm and "cdma" clears it. Any other value leaves it
					// unchanged and is logged.
					if (0 == tracker.voiceType.compareTo("gsm|lte"))
					{
						tracker.voiceIsGsm = true;
					}
					else if (0 == tracker.voiceType.compareTo("cdma"))
					{
						tracker.voiceIsGsm = false;
					}
					else
					{
						CellTracker.logError("Voice Type " + tracker.voiceType);
					}
				}
			}
		}	
		
		// Only an lteDbm of exactly -1 clears lteReported. lteDbm may still hold an earlier value
		// when fewer than 13 tokens arrived.
		tracker.lteReported = (tracker.lteDbm == -1) ? false : true;
		
		tracker.updateSignalView();
		tracker.updateEvdoView();
		tracker.updateCellInfoView(false);
		
		if (tracker.cellStream != null)
		{
			tracker.writeCellRow(2);
		}
		if (tracker.lteReported)
		{
			tracker.updateStatusLine(3);
		}
		if (tracker.autoCenter)
		{
			tracker.animateToTarget();
		}
	}
}
