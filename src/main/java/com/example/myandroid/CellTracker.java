/*
 * Logs cell-radio, signal, network, battery and location readings to CSV files on external storage
 * and shows them as status lines above a Google Maps view. onCreate binds the text views, system
 * services and map, reads SIM and network operator codes, and opens the cell and GPS log files.
 * onResume restores the GPS settings from preferences, starts the listeners through startUpdates
 * and registers the broadcast receiver; onPause stops them again. The listener objects are built
 * with this activity and can reach its package-visible fields, which the update*View methods and
 * writeCellRow read. Each log file is replaced by a new timestamped file after 5000 rows or when
 * Save is chosen.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Holds all tracker state in fields shared between the lifecycle methods, the menu, the display
 * updaters and the CSV writers. The listener objects created below get this instance, so these
 * fields are shared with them rather than passed as arguments.
 */
public class CellTracker extends MapActivity {

	// ----------------- Globals:
	// timeouts in msec for connection and read
	private static int CONNECTION_TIMEOUT_MS = 3000;
	private static int READ_TIMEOUT_MS = 5000;
	/**
	 * Numeric data connection state; dataStateName turns it into text.
	 */
	int dataState;
	private String androidRelease;
	private int sdkVersion;
	/**
	 * Position in degrees times one million, as updateLocationView divides by 1e6; for example
	 * 37422000 is shown as 37.42200. clearLocation sets both to zero.
	 */
	int latitudeE6;
	int longitudeE6;
	/**
	 * Chooses how the base position is shown and logged: true gives decimal degrees, false gives
	 * the raw integers (as hex on screen).
	 */
	boolean basePositionDecimal;
	private int screenWidth;
	private int screenHeight;
	private float dpiX;
	private float dpiY;
	// battery
	int batteryHealth;
	/**
	 * Plug source as read by updateBatteryView: 0 on battery, 1 on AC power, 2 on USB, anything
	 * else shown as "???".
	 */
	int batteryPlugged;
	int batteryScale;
	int batteryRawLevel;
	int batteryStatusCode;
	int batteryLevel;
	float batteryVoltage;
	float batteryTemperature;
	String batteryTechnology;
	/**
	 * Kept after a file is opened so closeCellFile, closeGpsFile and the Save toast can name it.
	 */
	private String cellFileName;
	private String gpsFileName;
	/**
	 * Written by queryMmap only when the server returns result code 0; otherwise they keep their
	 * previous values.
	 */
	int mmapLatitudeE6;
	int mmapLongitudeE6;
	int mmapResultCode;
	int mmapAccuracy;
	// Options menu item ids
	public final int menuSave = 1;
	public final int menuExit = 2;
	public final int menuMapView = 3;
	public final int menuSatellite = 4;
	public final int menuAutoCenter = 5;
	public final int menuDontCenter = 6;
	public final int menuSmallStep = 7;
	public final int menuLargeStep = 8;
	public final int menuShortTime = 9;
	public final int menuLongTime = 10;
	// ----- GPS vars:
	private int minTime = 1000;
	private float minDistance = 2;
	// ----- Map info and data:
	GeoPoint targetPoint = null;
	private boolean myLocationEnabled;
	boolean autoCenter = true;
	MapController mapController;
	MyLocationOverlay myLocationOverlay;
	MapView mapView;
	// ---[ Text & Message Views - see main.xml ]-------------------------------
	TextView cellInfoView = null; // #1
	TextView signalView = null; // #2
	TextView evdoView = null; // #3
	TextView locationView = null; // #4
	TextView velocityView = null; // #5
	private TextView networkView = null; // #6
	TextView mmapView = null; // #7
	TextView batteryView = null; // #8
	private String defaultMessage = null;
	private String pendingMessage = null;
	private ViewGroup mainLayout = null;
	private SharedPreferences preferences = null;
	private TelephonyManager telephonyManager = null;
	private boolean phoneListening = false;
	/**
	 * Picks the CSV header columns in openCellFile and the row layout in writeCellRow, so the
	 * meaning of a file's columns follows the value it had when that header was written.
	 */
	int phoneType = TelephonyManager.PHONE_TYPE_NONE;
	private String networkOperator = "";
	private String networkOperatorName = "";
	private String simOperator = "";
	private String simOperatorName = "";
	/**
	 * Stays -1 until a six-character operator string has been parsed in onCreate or
	 * updateNetworkInfo.
	 */
	int mobileCountryCode = -1;
	int mobileNetworkCode = -1;
	private int simCountryCode = -1;
	int simNetworkCode = -1;
	boolean isGsm = false;
	boolean signalIsGsm = false;
	boolean voiceIsGsm = false;
	boolean lteReported = false;
	int cdmaSid = 0;
	int cdmaNid = 0;
	int cdmaBid = 0;
	int lastCdmaSid = 0;
	int lastCdmaNid = 0;
	int lastCdmaBid = 0;
	/**
	 * Integer.MAX_VALUE means no base position is known; in decimal mode writeCellRow writes -1,-1
	 * for it.
	 */
	int baseLatitudeE6 = Integer.MAX_VALUE;
	int baseLongitudeE6 = Integer.MAX_VALUE;
	int cdmaDbm = 0;
	int cdmaEcIo = 0;
	int gsmPsc = 0;
	int gsmLac = 0;
	int gsmCid = 0;
	// GSM signal info
	private int lastGsmSignal = 0;
	int lastGsmLac = 0;
	int lastGsmCid = 0;
	int gsmAsu = 0;
	int gsmBitErrorRate = 0;
	// EVDO signal info
	int evdoDbm = 0;
	int evdoEcIo = 0;
	int evdoSnr = 0;
	boolean hasFix = false;
	boolean wifiFix = false;
	private String localIp = null;
	private String externalIp = null;
	String voiceType = "";
	// connectivityManager
	private ConnectivityManager connectivityManager = null;
	// LTE signal info
	int lteSs = -1;
	int lteDbm = -1;
	int lteRsrq = -1;
	int lteSnr = -1;
	int lteCqi = -1;
	int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	String fixProvider = null;
	String networkLocationSource = null;
	LocationManager locationManager = null;
	private boolean locationListening = false;
	double latitude = 0;
	double longitude = 0;
	double altitude = 0;
	float accuracy = 0.0f;
	float speed = 0.0f;
	float bearing = 0.0f;
	String provider = "none";
	int zoomLevel = 0;
	int previousZoom = 0;
	/**
	 * The *ChangeTime values are subtracted from utcTime to give the c_dt, s_dt, n_dt and g_dt
	 * columns; a change time of zero writes 0 instead of a difference.
	 */
	long utcTime = 0;
	long cellChangeTime = 0;
	long signalChangeTime = 0;
	long networkChangeTime = 0;
	long gpsChangeTime = 0;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private boolean wakeLockHeld = false;
	private boolean gpsStatusListening = false;
	private boolean nmeaListening = false;
	private File externalStorage = null;
	private File logDirectory = null;
	/**
	 * Null while a file is closed or after its open or a write failed; every writer checks for
	 * null first.
	 */
	FileOutputStream cellStream = null;
	FileOutputStream gpsStream = null;
	private int cellRowId = 0;
	int cellFileRows = 0;
	private int gpsTotalRows = 0;
	private int gpsFileRows = 0;
	/**
	 * Each display update advances its own counter, and index counter & 0x03 cycles through the
	 * four frames; for example a count of 5 gives 5 & 3 = 1, frame "/". The mask keeps the index
	 * in 0..3 even after the int wraps negative.
	 */
	int cellSpinner = 0;
	int signalSpinner = 0;
	int evdoSpinner = 0;
	int locationSpinner = 0;
	int batterySpinner = 0;
	private int networkSpinner = 0;
	int gpsSpinner = 0;
	int mmapSpinner = 0;
	static final String[] spinnerFrames = { "|", "/", "-", "\\" };
	// Satellites in view
	int timeToFirstFix = -1;
	int usedSatelliteCount = 0;
	int visibleSatelliteCount = 0;
	int nmeaVisibleSatelliteCount = 0;
	int nmeaUsedSatelliteCount = 0;
	int lastVisibleSatelliteCount = 0;
	int lastUsedSatelliteCount = 0;
	/**
	 * writeCellRow and writeGpsRow are synchronized, so another thread waits; these flags catch a
	 * call that re-enters on the same thread, which the reentrant lock would let through.
	 */
	private boolean cellWriteBusy = false;
	private boolean gpsWriteBusy = false;
	/**
	 * Cached line texts. signalText also marks a pending signal line that updateEvdoView consumes
	 * and clears; updateVelocityView clears locationText after logging it.
	 */
	String cellInfoText = "";
	String signalText = "";
	String locationText = "";
	String velocityText = "";
	/**
	 * Five decimal places of degrees, as used for every latitude and longitude shown on screen.
	 */
	DecimalFormat latitudeFormat = new DecimalFormat("##0.00000");
	DecimalFormat longitudeFormat = new DecimalFormat("###0.00000");
	DecimalFormat speedFormat = new DecimalFormat("#0.00");

	/**
	 * Each handler gets this activity; startUpdates and onResume register them and stopUpdates and
	 * onPause remove them.
	 */
	private BroadcastReceiver batteryReceiver = new TrackerBroadcastReceiver(this);
	private PhoneStateListener phoneStateListener = new PhoneStateHandler(this);
	private LocationListener locationListener = new LocationUpdateListener(this);
	private GpsStatus.Listener gpsStatusListener = new GpsStatusHandler(this);
	private GpsStatus.NmeaListener nmeaListener = new NmeaHandler(this);


	/**
	 * MapActivity requires this; no route is drawn on the map.
	 */
	@Override
	public boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean isLocationDisplayed() {
		return true;
	}

	//-- Query the cell mapping server --------------------------------------***

	int mmapProtocolId = 21;
	/**
	 * Written at the start of each mmap request and expected back at the start of the reply; a
	 * mismatch is only logged and parsing goes on.
	 */
	int mmapClientVersion = 27;
	int mmapRequestType = 4;

	/**
	 * Endpoint that queryMmap POSTs to, opening a new connection for each call.
	 */
	String mmapUrl = "http://www.google.com/glm/mmap";

	/**
	 * Sends one cell identity to the mapping server over a blocking HTTP POST and parses the
	 * binary reply. Returns the server's result code, where 0 means mmapLatitudeE6,
	 * mmapLongitudeE6 and mmapAccuracy were updated, or -1 on an I/O failure. After a failure
	 * mmapResultCode keeps its previous value even though the method returns -1.
	 */
	final int queryMmap(int mobileCountryCode, int mobileNetworkCode,
						int areaCode,
						int cellId, boolean multipleTowers) {
		int rtnCode = -1;
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(mmapUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// With the current values of 3000 and 5000 this branch runs; the connection gives up
			// after 3 s connecting or 5 s waiting for data.
			if (CONNECTION_TIMEOUT_MS > 0 || READ_TIMEOUT_MS > 0) {
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
				urlConnection.setReadTimeout(READ_TIMEOUT_MS);
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// The connection is opened before the output stream is taken; the body is written next
			// and the reply read afterward on the same connection.
			urlConnection.connect();
			// Submit the request, reading the response as we go:
			out = urlConnection.getOutputStream();
			// Request type 3 when multipleTowers is set, 4 otherwise; the choice stays in the
			// field until the next call.
			if (multipleTowers) {
				mmapRequestType = 3;
			} else {
				mmapRequestType = 4;
			}
			// DataOutputStream writes each int and short big-endian, and writeUTF writes a
			// two-byte length before modified UTF-8 bytes. The field order must stay as it is,
			// since the server reads it by position; note that the identity goes out as cellId,
			// areaCode, MNC, MCC, the reverse of the parameter order.
			DataOutputStream dataOutputStream = new DataOutputStream(out);
			dataOutputStream.writeShort(mmapProtocolId);
			dataOutputStream.writeLong(0);
			dataOutputStream.writeUTF("en");
			dataOutputStream.writeUTF("Galaxy Nexus");
			dataOutputStream.writeUTF("1.0");
			dataOutputStream.writeUTF("Web");
			dataOutputStream.writeByte(mmapClientVersion);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(mmapRequestType);
			dataOutputStream.writeUTF("");
			dataOutputStream.writeInt(cellId);
			dataOutputStream.writeInt(areaCode);
			dataOutputStream.writeInt(mobileNetworkCode);
			dataOutputStream.writeInt(mobileCountryCode);
			dataOutputStream.writeInt(-1);
			dataOutputStream.writeInt(0);
			dataOutputStream.flush();
			in = urlConnection.getInputStream();
			DataInputStream dataInputStream = new DataInputStream(in);
			short n1r = dataInputStream.readShort();
			byte n2r = dataInputStream.readByte();
			if (n1r != mmapProtocolId || n2r != mmapClientVersion) {
				Log.w("CellTracker", "MMAP n1r n2r " + n1r + " " + n2r
						+ " versus " + mmapProtocolId + " " + mmapClientVersion);
			}
			// The location fields follow only for result code 0; the trailing int and string are
			// read and discarded.
			mmapResultCode = dataInputStream.readInt();
			if (mmapResultCode == 0) {
				mmapLatitudeE6 = dataInputStream.readInt();
				mmapLongitudeE6 = dataInputStream.readInt();
				mmapAccuracy = dataInputStream.readInt();
				dataInputStream.readInt();
				dataInputStream.readUTF();
			}
			rtnCode = mmapResultCode;
		} //try
		catch (IOException ioex) {
			Log.e("CellTracker", "HTTP MMAP I/O exception " + ioex);
			rtnCode = -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception ex) {
				Log.e("CellTracker", "HTTP MMAP closing exception " + ex);
			}
		}  //try
		return rtnCode;
	}  //queryMmap

	// Get a nicely formatted date and time string for building file names:
	private static String formatTimestamp() {
		CharSequence csTime = DateFormat.format("yyyyMMdd_kkmmss",
				System.currentTimeMillis());
		return (String) csTime;
	}

	// ---[ onCreate ]------------------------------------------------------***
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Values restored here are replaced in onResume, which runs after onCreate and reads
		// SharedPreferences instead.
		super.onCreate(savedInstanceState);
		Log.i("CellTracker",
				"******************************************** onCreate");
		Log.d("CellTracker", "in [onCreate()]... " + savedInstanceState);
		if (savedInstanceState != null) {
			minTime = savedInstanceState.getInt("minTime", 1000);
			minDistance = savedInstanceState.getFloat("minDistance", 2);
			zoomLevel = savedInstanceState.getInt("zoom", 16);
			Log.w("CellTracker", "Restored Preferences: minTime " + minTime
					+ " minDistance " + minDistance + " zoom " + zoomLevel);
		}
		setContentView(R.layout.main);
		mainLayout = (ViewGroup) findViewById(R.id.layout_main);
		// Per-activity preferences file holding minTime, minDistance and zoom.
		preferences = getPreferences(Context.MODE_PRIVATE);
		Log.d("CellTracker", "in [initialize()]...");

		defaultMessage = getString(R.string.default_message);
		// Initialize the TextViews for messages:
		cellInfoView = (TextView) findViewById(R.id.txt_message_1);
		signalView = (TextView) findViewById(R.id.txt_message_2);
		evdoView = (TextView) findViewById(R.id.txt_message_3);
		locationView = (TextView) findViewById(R.id.txt_message_4);
		velocityView = (TextView) findViewById(R.id.txt_message_5);
		networkView = (TextView) findViewById(R.id.txt_message_6);
		mmapView = (TextView) findViewById(R.id.txt_message_7);
		batteryView = (TextView) findViewById(R.id.txt_message_8);
		// Get telephonyManager:
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		// Get connectivityManager:
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// Get powerManager
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		}
		// Prevent the display from timing out and the CPU from suspending:
		if (wakeLock == null) {
			wakeLock = powerManager
					.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "CellTracker");
		}
		if (telephonyManager != null) {
			phoneType = telephonyManager.getPhoneType();
			isGsm = phoneType == TelephonyManager.PHONE_TYPE_GSM;
			simOperator = telephonyManager.getSimOperator();
			simOperatorName = telephonyManager.getSimOperatorName();
			Log.d("CellTracker", "SimOperator: " + simOperator
					+ " SimOperatorName: " + simOperatorName);
			// The SIM operator string is MCC followed by MNC; only a six-character value is split,
			// for example "123456" gives MCC 123 and MNC 456. A five-character value leaves both
			// codes at -1, and non-digit characters would make parseInt throw.
			if (simOperator.length() == 6) {
				simCountryCode = mobileCountryCode = Integer.parseInt(simOperator
						.substring(0, 3));
				simNetworkCode = mobileNetworkCode = Integer.parseInt(simOperator
						.substring(3, 6));
			}
			Log.d("CellTracker", "SIM PhoneType: " + phoneTypeName(phoneType)
					+ " MCC+MNC " + mobileCountryCode + ":" + mobileNetworkCode);
			// Log some basic device info:
			sdkVersion = Build.VERSION.SDK_INT;
			androidRelease = Build.VERSION.RELEASE;
			Log.i("CellTracker", "API: " + sdkVersion + " Android: " + androidRelease);
			Log.i("CellTracker", "Model: " + Build.MODEL + " device: "
					+ Build.DEVICE + " product:" + Build.PRODUCT + " board: "
					+ Build.BOARD);
			Log.i("CellTracker", "Brand: " + Build.BRAND + " display: "
					+ Build.DISPLAY + " fingerprint: " + Build.FINGERPRINT
					+ " host: " + Build.HOST);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			dpiX = metrics.xdpi;
			dpiY = metrics.ydpi;
			// Screen size in inches is pixels divided by dots per inch, for example 720 px at 320
			// dpi gives 2.25".
			Log.i("CellTracker", "Screen  " + screenWidth + " x "
					+ screenHeight + " (" + dpiX + " x " + dpiY + " dpi) ("
					+ screenWidth / dpiX + "\" x " + screenHeight / dpiY
					+ "\")");
		}
		// Log the active network:
		if (connectivityManager != null) {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if (netInfo == null) {
				Log.e("CellTracker", "netInfo is null");
			} else {
				String netInfoDescription = describeNetwork(netInfo);
				Log.i("CellTracker", netInfoDescription);
			}
		}

		// Get the initial state of the phone. Events will update from here.
		updateNetworkInfo();
		// Determine the local and external IP addresses of this host:
		localIp = localIpAddress();
		if (localIp != null) {
			Log.i("CellTracker", "Local IP " + localIp);
		}
		// Blocks until the response arrives or a timeout expires; null means the address could not
		// be fetched.
		externalIp = fetchExternalIp();
		if (externalIp != null) {
			Log.i("CellTracker", "External IP " + externalIp);
		}
		Log.d("CellTracker", "in [setupMapView()]...");
		// The overlay is added here but only enabled in startUpdates.
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		// Opening here and again in onResume is harmless, because each open method returns early
		// when its stream exists.
		if (cellStream == null) {
			openCellFile();
		}
		if (gpsStream == null) {
			openGpsFile();
		}
		ReflectionInvoker.invokeMethodAndLog("java.util.Date","toString",-1);
		ReflectionInvoker.invokeMethodAndLog("com.android.internal.telephony.PhoneFactory","getPhoneType", 4);
	}  // end of onCreate()

	// File path <external storage>/CellTracker/cell_data_yyyyMMdd_kkmmss.csv
	private void openCellFile() {
		if (cellStream == null) {
			Log.d("CellTracker", "in [setupCellFile()]...");
			cellFileName = "cell_data_" + formatTimestamp() + ".csv";
			// The directory is resolved once and reused for every later file.
			if (logDirectory == null) {
				logDirectory = getLogDirectory();
			}
			File logFile = new File(logDirectory, cellFileName);
			try {
				cellStream = new FileOutputStream(logFile);
				Log.d("CellTracker", "Opened: " + logDirectory + "/" + cellFileName);
			} catch (IOException ioex) {
				cellStream = null;
				Log.e("CellTracker", "File open failed: e " + ioex);
			}
			// Reset even when the open failed; the header line goes through writeCellLine and is
			// not counted as a row.
			cellFileRows = 0;
			// Write the column header line
			if (cellStream != null) {
				StringBuilder sb = new StringBuilder(256);
				sb.append("id,source,mUTC");
				// GSM files keep the Cdma_Lat and Cdma_Lon columns, which writeCellRow fills with
				// -1,-1, so every phone type has the same column count.
				switch (phoneType) {
					case TelephonyManager.PHONE_TYPE_GSM:
						sb.append(",c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon");
						sb.append(",s_dt,gsmSignalStrength,gsmBitErrorRate");
						break;
					case TelephonyManager.PHONE_TYPE_CDMA:
						sb.append(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon");
						sb.append(",s_dt,CDMA_dBm,CDMA_ECIO");
						break;
					default:
						sb.append(",c_dt,???,???,???,???,???");
						sb.append(",s_dt,???,???");
						break;
				}
				sb.append(",EvDo_dBm,EvDo_SNR,EvDo_ECIO");
				sb.append(",n_dt,NetworkType");
				sb.append(",g_dt");
				sb.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");
				sb.append(",Accuracy,Speed,Bearing");
				sb.append(",UsedSats,TrackedSats");
				sb.append("\n");
				writeCellLine(sb.toString());
			}
		}
	}  // end of openCellFile

	/**
	 * Unlike the cell file, no header line is written; each line comes whole from the caller of
	 * writeGpsRow.
	 */
	private void openGpsFile() {
		if (gpsStream == null) {
			Log.d("CellTracker", "in [setupGpsFile()]...");
			gpsFileName = "gps_data_" + formatTimestamp() + ".csv";
			if (logDirectory == null) {
				logDirectory = getLogDirectory();
			}
			File logFile = new File(logDirectory, gpsFileName);
			try {
				gpsStream = new FileOutputStream(logFile);
				Log.d("CellTracker", "Opened: " + logDirectory + "/" + gpsFileName);
			} catch (IOException ioex) {
				gpsStream = null;
				Log.e("CellTracker", "File open failed: e " + ioex);
			}
			gpsFileRows = 0;
		}
	}

	/**
	 * If close throws, cellStream stays set, so the callers' null checks still treat the file as
	 * open.
	 */
	private void closeCellFile() {
		if (cellStream != null) {
			try {
				cellStream.close();
				Log.d("CellTracker", "Closed: " + logDirectory + "/"
						+ cellFileName + " with " + cellFileRows + " rows");
				cellStream = null;
			} catch (IOException ioex) {
				Log.e("CellTracker", "File close failed: e " + ioex);
			}
		}
	}

	private void closeGpsFile() {
		if (gpsStream != null) {
			try {
				gpsStream.close();
				Log.d("CellTracker", "Closed: " + logDirectory + "/"
						+ gpsFileName + " with " + gpsFileRows + " rows");
				gpsStream = null;
			} catch (IOException ioex) {
				Log.e("CellTracker", "File close failed: e " + ioex);
			}
		}
	}

	/**
	 * Reads the current network operator and, when it has six characters, overwrites the MCC and
	 * MNC taken from the SIM; the result is shown on status line case 1.
	 */
	final void updateNetworkInfo() {
		networkOperator = telephonyManager.getNetworkOperator();
		networkOperatorName = telephonyManager.getNetworkOperatorName();
		Log.d("CellTracker", "NetworkOperator: " + networkOperator
				+ " NetworkOperatorName: " + networkOperatorName);
		if (networkOperator.length() == 6) {
			mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
			mobileNetworkCode = Integer.parseInt(networkOperator.substring(3, 6));
		}
		Log.d("CellTracker", "Network PhoneType: " + phoneTypeName(phoneType)
				+ " MCC+MNC " + mobileCountryCode + ":" + mobileNetworkCode);
		Log.i("CellTracker",
				"PHONE: "
						+ networkTypeName(telephonyManager.getNetworkType()));
		updateStatusLine(1);
	}

	/**
	 * Shows one of three texts on the network line: 1 for operator codes, 2 for the base position,
	 * 3 for LTE signal values; any other value shows only the spinner frame.
	 */
	final void updateStatusLine(int whichUpdate) {
		String tempString = "";
		switch (whichUpdate) {
			case 1:
				tempString = "MCC:MNC " + mobileCountryCode + ":"
						+ mobileNetworkCode + " " + networkOperatorName;
				break;
			case 2:
				// Hex mode prints the raw integers, so the sentinel Integer.MAX_VALUE shows as
				// 7FFFFFFF and negative values as eight hex digits.
				if (basePositionDecimal) {
					tempString = "BASE "
							+ latitudeFormat.format(baseLatitudeE6 / 1e6) + " "
							+ longitudeFormat.format(baseLongitudeE6 / 1e6);
				} else {
					tempString = "BAD "
							+ Integer.toHexString(baseLatitudeE6).toUpperCase()
							+ " "
							+ Integer.toHexString(baseLongitudeE6)
							.toUpperCase();
				}
				break;
			case 3:
				// A trailing space is added for one-digit values to keep the line width steadier;
				// for example lteSs 7 gives "LTE SS 7 ".
				tempString = "LTE SS " + lteSs
						+ (lteSs < 10 ? " " : "");
				tempString += " dBm " + lteDbm
						+ (lteDbm > -100 ? " " : "");
				if (lteRsrq != -1 || lteSnr != -1) {
					tempString += " " + lteRsrq + " " + lteSnr;
				}
				tempString += " CQI " + lteCqi;
				break;
			default:
				break;
		}
		String lineText = tempString + " "
				+ spinnerFrames[networkSpinner++ & 0x03];
		networkView.setText(lineText);
		Log.d("CellTracker", lineText);
	}

	// Show the current cell identity; the text is rebuilt only when it changed
	void updateCellInfoView(boolean changed) {
		int cellId = 0;
		if (changed) {
			String cellString;
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					cellString = "NONE no radio!";
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					cellString = "GSM " + gsmPsc + ":" + gsmLac + ":" + gsmCid;
					cellId = gsmCid;
					break;
				case TelephonyManager.PHONE_TYPE_CDMA:
					cellString = "CDMA " + cdmaSid + ":" + cdmaNid + ":"
							+ cdmaBid + (cdmaBid < 1000 ? " " : "");
					cellId = cdmaBid;
					break;
				case TelephonyManager.PHONE_TYPE_SIP:
					cellString = "SIP";
					break;
				default:
					cellString = "PhoneType " + phoneType;
					break;
			}
			String hexId;
			if (cellId == -1) {
				hexId = "FFFF";
			} else {
				hexId = Integer.toHexString(cellId).toUpperCase();
			}
			if (hexId.length() < 4) {
				hexId = "0" + hexId;
			}
			cellInfoText = cellString + " (" + hexId + ")";
		}
		String lineText = cellInfoText + " (" + cellFileRows + ")";
		lineText += " " + spinnerFrames[cellSpinner++ & 0x03];
		cellInfoView.setText(lineText);
		if (changed) {
			Log.d("CellTracker", lineText);
		}
	}

	/**
	 * Chooses GSM or CDMA by isGsm, which onCreate derives from the phone type. CDMA EcIo in
	 * tenths is printed without a fraction when whole: -80 shows "-8" and -75 shows "-7.5".
	 */
	void updateSignalView() {
		String signalString;
		if (isGsm) {
			signalString = "GSM ASU " + gsmAsu + " BER " + gsmBitErrorRate;
		} else {
			signalString = "CDMA dBm " + cdmaDbm + (cdmaDbm > -100 ? " " : "");
			// EcIo is kept in tenths of a dB
			if (isWhole(cdmaEcIo / 10.0)) {
				signalString += " EcIo " + (int) (cdmaEcIo / 10.0);
			} else {
				signalString += " EcIo " + cdmaEcIo / 10.0;
			}
		}
		signalString += " " + spinnerFrames[signalSpinner++ & 0x03];
		signalView.setText(signalString);
		signalText = signalString;
	}

	/**
	 * Runs only while signalText holds an unconsumed line and then clears it, so each
	 * updateSignalView is logged together with at most one EvDo line. EvDo EcIo is left out when
	 * it is -1 or equals the CDMA value.
	 */
	void updateEvdoView() {
		if (!signalText.equals("")) {
			String evdoString = "EvDo dBm " + evdoDbm + (evdoDbm > -100 ? " " : "");
			evdoString += " SNR " + evdoSnr;
			if (evdoEcIo != -1 && evdoEcIo != cdmaEcIo) {
				evdoString += " EcIo " + evdoEcIo / 10.0;
			}
			evdoString += " " + networkTypeName(networkType);
			evdoString += " " + spinnerFrames[evdoSpinner++ & 0x03];
			evdoView.setText(evdoString);
			Log.d("CellTracker", signalText + " " + evdoString);
			signalText = "";
		}
	}

	/**
	 * The provider of the current fix is preferred over the general provider name; altitude is
	 * shown only when there is a fix.
	 */
	private void updateLocationView() {
		String locationString = fixProvider == null ? provider.toUpperCase()
				: fixProvider.toUpperCase();
		locationString += " " + latitudeFormat.format(latitudeE6 / 1e6) + " "
				+ longitudeFormat.format(longitudeE6 / 1e6);
		if (hasFix) {
			locationString += " " + Math.round(altitude);
		}
		locationString += " " + spinnerFrames[locationSpinner++ & 0x03];
		locationView.setText(locationString);
		locationText = locationString;
	}

	/**
	 * Padding keeps the accuracy field three characters wide: 5 gives "R 5  ", 50 gives "R 50 "
	 * and 150 gives "R 150". When changed is false the cached text is reused and only the
	 * satellite part is added again.
	 */
	private void updateVelocityView(boolean changed) {
		String velocityString;
		if (changed) {
			int accuracyValue = (int) accuracy;
			velocityString = "R " + accuracyValue + (accuracyValue < 100 ? " " : "")
					+ (accuracyValue < 10 ? " " : "");
			if (hasFix) {
				velocityString += " vel " + speedFormat.format(speed);
				int bearingValue = (int) bearing;
				velocityString += " azi " + bearingValue + (bearingValue < 100 ? " " : "")
						+ (bearingValue < 10 ? " " : "");
			}
			velocityText = velocityString;
		} else {
			velocityString = velocityText;
		}
		if (visibleSatelliteCount > 0 || usedSatelliteCount > 0) {
			velocityString += " S " + usedSatelliteCount + "/" + visibleSatelliteCount;
			velocityString += " " + spinnerFrames[gpsSpinner++ & 0x03];
		}
		velocityView.setText(velocityString);
		if (changed) {
			Log.d("CellTracker", locationText + " " + velocityString);
		}
		// Clears the location text, so the next log line starts fresh after updateLocationDisplay.
		locationText = "";
	}

	/**
	 * A whole temperature is printed without ".0": 31.0 shows "31 C" and 31.5 shows "31.5 C".
	 */
	void updateBatteryView() {
		String batteryString;
		switch (batteryPlugged) {
			case 0:
				batteryString = "BAT ";
				break;
			case 1:
				batteryString = "PWR ";
				break;
			case 2:
				batteryString = "USB ";
				break;
			default:
				batteryString = "??? ";
				break;
		}
		batteryString += batteryLevel + "% " + batteryVoltage + " V ";
		if (batteryTemperature == (int) batteryTemperature) {
			batteryString += (int) batteryTemperature + " C ";
		} else {
			batteryString += batteryTemperature + " C ";
		}
		batteryString += batteryTechnology + " "
				+ spinnerFrames[batterySpinner++ & 0x03];
		batteryView.setText(batteryString);
		Log.d("CellTracker", batteryString);
	}

	/**
	 * On a nonzero code the line shows the MCC with the CDMA ids, whatever the phone type.
	 */
	void updateMmapView(int resultCode) {
		String mmapString = resultCode == 0
				? "MMAP " + latitudeFormat.format(mmapLatitudeE6 / 1e6) + " "
						+ longitudeFormat.format(mmapLongitudeE6 / 1e6) + " " + mmapAccuracy
				: "MMAP CODE: " + resultCode + " for " + mobileCountryCode + ":"
						+ cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
		mmapString += " " + spinnerFrames[mmapSpinner++ & 0x03];
		mmapView.setText(mmapString);
		Log.d("CellTracker", mmapString);
	}

	// Refresh the location line, then the velocity line
	static void updateLocationDisplay(CellTracker tracker, boolean changed) {
		tracker.updateLocationView();
		tracker.updateVelocityView(changed);
	}

	// Show the zeroed fix after its provider was disabled
	static void clearLocation(CellTracker tracker) {
		tracker.latitudeE6 = tracker.longitudeE6 = 0;
		updateLocationDisplay(tracker, true);
	}

	/**
	 * Posts the zoom work to the UI thread, because map views may only be touched from there.
	 */
	static void updateMapDisplay(CellTracker tracker) {
		tracker.runOnUiThread(new MapZoomRunnable(tracker));
	}

	/**
	 * Registers every source of updates; each one is guarded by its own flag, so calling it again
	 * after a resume does not register twice. stopUpdates clears the same flags.
	 */
	final void startUpdates() {
		// Phone State Listener:
		if (telephonyManager != null && !phoneListening) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CELL_LOCATION
							| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
							| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			phoneListening = true;
		}
		// Location Update Listener:
		if (locationManager != null && !locationListening) {
			// Both providers deliver into the same listener with the same time and distance
			// limits.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					minTime, minDistance, locationListener);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					locationListener);
			locationListening = true;
		}
		// GPS Status Listener
		if (locationManager != null) {
			if (!gpsStatusListening) {
				locationManager.addGpsStatusListener(gpsStatusListener);
				gpsStatusListening = true;
			}
			if (!nmeaListening) {
				locationManager.addNmeaListener(nmeaListener);
				nmeaListening = true;
			}
		}
		// WakeLock
		if (wakeLock != null && !wakeLockHeld) {
			wakeLock.acquire();
			wakeLockHeld = true;
		}
		// Location Overlay
		if (myLocationOverlay != null && !myLocationEnabled) {
			Log.d("CellTracker", "in [startupOverlay()]...");

			Log.d("CellTracker", "in [initOverlay()]...");
			if (!myLocationEnabled) {
				myLocationOverlay.enableMyLocation();
				myLocationEnabled = true;
			}
			// Queued each time this block runs, so each resume after a pause adds another
			// first-fix action.
			myLocationOverlay.runOnFirstFix(new FirstFixAction(this));
			mapView.setEnabled(true);
			mapView.setClickable(true);

			if (!myLocationEnabled) {
				myLocationOverlay.enableMyLocation();
				myLocationEnabled = true;
			}
			mapView.setEnabled(true);
			mapView.setClickable(true);
		}
	}  // end of startUpdates()

	/**
	 * Appends one data row built from the shared fields, in the column order of the header from
	 * openCellFile. source is written as given in the second column. Each *_dt is the difference
	 * from utcTime in its units; for example utcTime 10500 and cellChangeTime 10000 give c_dt 500,
	 * cast to int.
	 */
	final synchronized void writeCellRow(int source) {
		if (cellStream != null) {
			if (cellWriteBusy) {
				Log.e("CellTracker", "ERROR: writeCellRow RE-ENTERED!");
				return;
			} else {
				cellWriteBusy = true;
			}
			int cDt = cellChangeTime != 0 ? (int) (utcTime - cellChangeTime)
					: 0;
			int sDt = signalChangeTime != 0 ? (int) (utcTime - signalChangeTime)
					: 0;
			int nDt = networkChangeTime != 0 ? (int) (utcTime - networkChangeTime)
					: 0;
			int gDt = gpsChangeTime != 0 ? (int) (utcTime - gpsChangeTime)
					: 0;
			StringBuilder sb = new StringBuilder(256);
			sb.append(cellRowId + "," + source + "," + utcTime);
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_GSM:
					sb.append("," + cDt + "," + gsmPsc + "," + gsmLac
							+ "," + gsmCid);
					sb.append(",-1,-1");
					sb.append("," + sDt + "," + gsmAsu + ","
							+ gsmBitErrorRate);
					break;
				case TelephonyManager.PHONE_TYPE_CDMA:
					sb.append("," + cDt + "," + cdmaSid + ","
							+ cdmaNid + "," + cdmaBid);
					// In decimal mode the sentinel MAX_VALUE writes -1,-1; in raw mode the
					// integers are written as they are, sentinel included.
					if (basePositionDecimal) {
						if (baseLatitudeE6 == Integer.MAX_VALUE
								|| baseLongitudeE6 == Integer.MAX_VALUE) {
							sb.append(",-1,-1");
						} else {
							sb.append("," + baseLatitudeE6 / 1e6 + ","
									+ baseLongitudeE6 / 1e6);
						}
					} else {
						sb.append("," + baseLatitudeE6 + ","
								+ baseLongitudeE6);
					}
					sb.append("," + sDt + "," + cdmaDbm + ","
							+ cdmaEcIo);
					break;
				default:
					sb.append("," + cDt + ",0,0,0");
					sb.append(",0,0");
					sb.append("," + sDt + ",0,0");
					break;
			}
			sb.append("," + evdoDbm + "," + evdoSnr + "," + evdoEcIo);
			sb.append("," + nDt + "," + networkTypeName(networkType));
			sb.append("," + gDt + "," + provider);
			sb.append("," + latitude + "," + longitude);
			// Whole values lose the ".0": altitude 120.0 is written as 120, 120.5 stays as it is.
			if (isWhole(altitude)) {
				sb.append("," + (int) altitude);
			} else {
				sb.append("," + altitude);
			}
			if (isWhole(accuracy)) {
				sb.append("," + (int) accuracy);
			} else {
				sb.append("," + accuracy);
			}
			sb.append("," + speed + "," + bearing);
			sb.append("," + usedSatelliteCount + "," + visibleSatelliteCount);
			sb.append("\n");
			writeCellLine(sb.toString());
			// cellRowId keeps counting across files, while cellFileRows restarts with each file.
			cellRowId++;
			cellFileRows++;
			// The 5001st data row of a file triggers the switch; openCellFile writes the new
			// header before this method returns.
			if (cellFileRows > 5000) { // new file every 5 thousand lines
				closeCellFile();
				openCellFile();
			}
			cellWriteBusy = false;
		}
	}  // end of writeCellRow()

	/**
	 * Falls back to "Unknown PhoneType n" for codes not listed.
	 */
	private static String phoneTypeName(int phoneType) {
		String rtnName = "";
		switch (phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				rtnName = "NONE";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				rtnName = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				rtnName = "CDMA";
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				rtnName = "SIP";
				break;
			default:
				rtnName = "Unknown PhoneType " + phoneType;
				break;
		}
		return rtnName;
	}

	/**
	 * Reads the zoom from mapView, so it needs the map set up by onCreate; commit writes
	 * synchronously.
	 */
	private void savePreferences() {
		if (preferences == null) {
			preferences = getPreferences(Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("minTime", minTime);
		editor.putFloat("minDistance", minDistance);
		zoomLevel = mapView.getZoomLevel();
		editor.putInt("zoom", zoomLevel);
		editor.commit();
		// Log the saved preferences
		Log.w("CellTracker", "Saved Preferences: minTime " + minTime
				+ " minDistance " + minDistance + " zoom " + zoomLevel);
	}

	/**
	 * Null or empty gives 0; any other non-numeric text makes parseInt throw
	 * NumberFormatException, which is not caught here.
	 */
	static int parseIntOrZero(String inputString) {
		if (inputString == null || inputString.equals("")) {
			return 0;
		} else {
			return Integer.parseInt(inputString);
		}
	}

	static float parseFloatOrZero(String inputString) {
		if (inputString == null || inputString.equals("")) {
			return 0;
		} else {
			return Float.parseFloat(inputString);
		}
	}

	static double parseDoubleOrZero(String inputString) {
		if (inputString == null || inputString.equals("")) {
			return 0;
		} else {
			return Double.parseDouble(inputString);
		}
	}

	// NMEA coordinate (d)ddmm.mmmm plus hemisphere to signed decimal degrees
	static double parseCoordinate(String value, String hemisphere) {
		double coordinate = 0.0;
		int degrees = 0;
		if (value.length() >= 4) {
			int dotIndex = value.indexOf(".");
			if (dotIndex == 4) {
				degrees = parseIntOrZero(value.substring(0, 2));
				coordinate = parseDoubleOrZero(value.substring(2));
			} else if (dotIndex == 5) {
				degrees = parseIntOrZero(value.substring(0, 3));
				coordinate = parseDoubleOrZero(value.substring(3));
			}
			coordinate = coordinate / 60.0 + degrees;
			if (hemisphere.equals("W") || hemisphere.equals("S")) {
				coordinate = -coordinate;
			}
		}
		return coordinate;
	}

	// Altitude in meters; feet are converted
	static float parseAltitude(String value, String units) {
		float altitudeValue = parseFloatOrZero(value);
		return !units.equals("M") && units.equals("F")
				? (float) (altitudeValue * 12.0f * 25.4 / 1000.0) : altitudeValue;
	}

	// NMEA time hhmmss.sss to milliseconds of the day
	static long parseUtcTime(String time) {
		long millis;
		if (time.length() < 6) {
			millis = 0L;
		} else {
			int hours = parseIntOrZero(time.substring(0, 2));
			millis = (parseIntOrZero(time.substring(2, 4)) + hours * 60L) * 60L * 1000L
					+ (int) Math.round(parseDoubleOrZero(time.substring(4)) * 1000.0);
		}
		return millis;
	}

	// NMEA date ddmmyy to yyyymmdd
	static int parseDate(String date) {
		int rtnDate = 0;
		if (date.length() >= 6) {
			int day = parseIntOrZero(date.substring(0, 2));
			int month = parseIntOrZero(date.substring(2, 4));
			int year = parseIntOrZero(date.substring(4, 6));
			if (year > 62) {
				year += 1900;
			} else {
				year += 2000;
			}
			rtnDate = (year * 100 + month) * 100 + day;
		}
		return rtnDate;
	}

	/**
	 * Unlisted codes come back as "unknown n" rather than failing.
	 */
	static String networkTypeName(int networkType) {
		String rtnName = "";
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				rtnName = "UNKNOWN";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				rtnName = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				rtnName = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				rtnName = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				rtnName = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				rtnName = "EvDo 0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				rtnName = "EvDo A";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				rtnName = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				rtnName = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				rtnName = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				rtnName = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				rtnName = "iDEN";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				rtnName = "EvDo B";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				rtnName = "LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				rtnName = "eHRPD";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				rtnName = "HSPA+";
				break;
			default:
				rtnName = "unknown " + networkType;
				break;
		}
		return rtnName;
	}

	/**
	 * The cases match the values of BatteryManager's BATTERY_HEALTH_* constants.
	 */
	static String batteryHealthName(int health) {
		String rtnName;
		switch (health) {
			case 1:
				rtnName = "unknown";
				break;
			case 2:
				rtnName = "good";
				break;
			case 3:
				rtnName = "overheat";
				break;
			case 4:
				rtnName = "dead";
				break;
			case 5:
				rtnName = "over voltage";
				break;
			case 6:
				rtnName = "failure";
				break;
			case 7:
				rtnName = "cold";
				break;
			default:
				rtnName = "unknown " + health;
				break;
		}
		return rtnName;
	}

	/**
	 * The cases match the values of BatteryManager's BATTERY_STATUS_* constants.
	 */
	static String batteryStatusName(int status) {
		String rtnName;
		switch (status) {
			case 1:
				rtnName = "unknown";
				break;
			case 2:
				rtnName = "charging";
				break;
			case 3:
				rtnName = "discharging";
				break;
			case 4:
				rtnName = "not_charging";
				break;
			case 5:
				rtnName = "full";
				break;
			default:
				rtnName = "unknown " + status;
				break;
		}
		return rtnName;
	}

	/**
	 * The cases match 0 for battery and BatteryManager's BATTERY_PLUGGED_AC and
	 * BATTERY_PLUGGED_USB values.
	 */
	static String batteryPluggedName(int plugged) {
		String rtnName;
		switch (plugged) {
			case 0:
				rtnName = "on BAT";
				break;
			case 1:
				rtnName = "on PWR";
				break;
			case 2:
				rtnName = "on USB";
				break;
			default:
				rtnName = "unknown " + plugged;
				break;
		}
		return rtnName;
	}

	/**
	 * The cases match the values of TelephonyManager's DATA_* connection state constants.
	 */
	static String dataStateName(int state) {
		String rtnName;
		switch (state) {
			case 0:
				rtnName = "disconnected";
				break;
			case 1:
				rtnName = "connecting";
				break;
			case 2:
				rtnName = "connected";
				break;
			case 3:
				rtnName = "suspended";
				break;
			default:
				rtnName = "unknown " + state;
				break;
		}
		return rtnName;
	}

	/**
	 * The cases match the values of LocationProvider's OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE and
	 * AVAILABLE constants.
	 */
	static String providerStatusName(int status) {
		String rtnName;
		switch (status) {
			case 0:
				rtnName = "Out of service";
				break;
			case 1:
				rtnName = "Temporarily unavailable";
				break;
			case 2:
				rtnName = "Available";
				break;
			default:
				rtnName = "unknown " + status;
				break;
		}
		return rtnName;
	}

	/**
	 * Short tags for the six broadcast actions onResume registers; anything else is prefixed with
	 * "unknown".
	 */
	static String logPrefix(String action) {
		return action.equals("android.intent.action.BATTERY_CHANGED") ? "BATTERY_CHANGED"
				: action.equals("android.intent.action.BATTERY_LOW") ? "BATTERY_LOW"
				: action.equals("android.intent.action.BATTERY_OKAY") ? "BATTERY_OKAY"
				: action.equals("android.intent.action.ACTION_POWER_CONNECTED") ? "POWER_CONNECTED"
				: action.equals("android.intent.action.ACTION_POWER_DISCONNECTED") ? "POWER_DISCONNECTED"
				: action.equals("android.net.conn.CONNECTIVITY_CHANGE") ? "CONNECTIVITY_CHANGED"
				: "unknown " + action;
	}

	static String yesNo(boolean value) {
		return value ? "Y" : "N";
	}

	/**
	 * Undoes startUpdates step by step and clears each flag so the next startUpdates registers
	 * again. The map is also disabled until the overlay is re-enabled.
	 */
	final void stopUpdates() {
		if (telephonyManager != null && phoneListening) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			phoneListening = false;
		}
		if (locationManager != null && locationListening) {
			locationManager.removeUpdates(locationListener);
			locationManager.removeUpdates(locationListener);
			locationListening = false;
		}
		if (locationManager != null) {
			if (gpsStatusListening) {
				locationManager.removeGpsStatusListener(gpsStatusListener);
				gpsStatusListening = false;
			}
			if (nmeaListening) {
				locationManager.removeNmeaListener(nmeaListener);
				nmeaListening = false;
			}
		}
		if (wakeLock != null && wakeLockHeld) {
			// The flag is cleared before release, so a release that throws still leaves the lock
			// marked as not held.
			wakeLockHeld = false;
			wakeLock.release();
		}
		if (myLocationOverlay != null && myLocationEnabled) {
			myLocationEnabled = false;
			myLocationOverlay.disableMyLocation();
			mapView.setEnabled(false);
			mapView.setClickable(false);
		}
	}  // end of stopUpdates()

	/**
	 * True when the value has no fractional part within int range; values beyond int range compare
	 * false because the cast saturates.
	 */
	static boolean isWhole(double number) {
		return number == (int) number;
	}

	/**
	 * Moves the map only when a target exists and the map is not already centered on it.
	 */
	final void animateToTarget() {
		if (mapController != null && targetPoint != null
				&& !targetPoint.equals(mapView.getMapCenter())) {
			mapController.animateTo(targetPoint);
		}
	}

	/**
	 * Does the cleanup of onPause and onDestroy itself, because Runtime.exit ends the process and
	 * those callbacks may then not run.
	 */
	final void exitApp() {
		if (cellStream != null) {
			closeCellFile();
		}
		if (gpsStream != null) {
			closeGpsFile();
		}
		stopUpdates();
		savePreferences();
		Log.i("CellTracker", "******************************************** exitApp");
		System.runFinalization();
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Returns the response body as a string only when its length is known and under 1024 bytes; a
	 * longer or unknown-length body is logged and gives null, as does any exception.
	 */
	private static String fetchExternalIp() {
		String ret = null;
		try {
			String ipWebUrl = "http://ip-echo.example/ip.php";
			HttpGet uri = new HttpGet(ipWebUrl);
			HttpParams httpParams = new BasicHttpParams();
			if (CONNECTION_TIMEOUT_MS > 0 || READ_TIMEOUT_MS > 0) {
				HttpConnectionParams.setConnectionTimeout(httpParams,
						CONNECTION_TIMEOUT_MS);
				HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_MS);
			}
			HttpClient hc = new DefaultHttpClient(httpParams);
			HttpResponse response = hc.execute(uri);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				long len = entity.getContentLength();
				if (len != -1 && len < 1024) {
					ret = EntityUtils.toString(entity);
				} else {
					Log.e("CellTracker",
							"Response too long or error: "
									+ EntityUtils.toString(entity));
				}
			} else {
				Log.e("CellTracker",
						"Entity NULL "
								+ response.getStatusLine().toString());
			}
		} catch (Exception ex) {
			Log.e("CellTracker", "Exception in getting external IP");
		}
		return ret;
	}

	/**
	 * Returns the first non-loopback address whose text contains a dot, which picks IPv4 addresses
	 * over IPv6 ones; returns null when none is found or enumeration fails.
	 */
	private static String localIpAddress() {
		String rtnIp = null;
		try {
			Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
			while (eni.hasMoreElements()) {
				NetworkInterface intf = eni.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String s = inetAddress.getHostAddress();
						if (s.indexOf('.') >= 0) {
							return s;
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("CellTracker", "SockedException " + ex.toString());
		}
		return rtnIp;
	}

	/**
	 * Returns "null" for a null argument instead of throwing.
	 */
	static String describeNetwork(NetworkInfo netInfo) {
		String rtnString = "null";
		if (netInfo != null) {
			int type = netInfo.getType();
			String typeString = netInfo.getTypeName();
			int subtype = netInfo.getSubtype();
			String subtypeString = netInfo.getSubtypeName();
			rtnString = "NetType: " + typeString + " (" + type
					+ ") NetSubType: " + subtypeString + " (" + subtype + ")";
		}
		return rtnString;
	}

	// ----[ onResume ]-----------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		Log.d("CellTracker", "in [onResume()]...");
		if (preferences == null) {
			preferences = getPreferences(Context.MODE_PRIVATE);
		}
		minTime = preferences.getInt("minTime", 1000);
		minDistance = preferences.getFloat("minDistance", 2);
		zoomLevel = preferences.getInt("zoom", 16);
		Log.w("CellTracker", "Restored Preferences: minTime " + minTime
				+ " minDistance " + minDistance + " zoom " + zoomLevel);
		// Reopens a log file that a failed write or open left closed.
		if (cellStream == null) {
			openCellFile();
		}
		if (gpsStream == null) {
			openGpsFile();
		}
		startUpdates();
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_LOW));
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_OKAY));
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_POWER_CONNECTED));
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_POWER_DISCONNECTED));
		registerReceiver(batteryReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	// ----[ onStart ]------------------------------------------------------

	@Override
	public void onStart() {
		Log.d("CellTracker", "in [onStart()]...");
		super.onStart();
	}

	// ----[ onRestart ]----------------------------------------------------

	@Override
	public void onRestart() {
		super.onRestart();
		Log.w("CellTracker", "in [onRestart()]...");
	}

	// ----[ onPause ]------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();
		Log.d("CellTracker", "in [onPause()]...");
		stopUpdates();
		unregisterReceiver(batteryReceiver);
		savePreferences();
	}

	// ----[ onStop ]-------------------------------------------------------

	@Override
	public void onStop() {
		super.onStop();
		Log.w("CellTracker", "in [onStop()]...");
	}

	// ----[ onDestroy ]----------------------------------------------------

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("CellTracker", "in [onDestroy()]...");
		if (cellStream != null) {
			closeCellFile();
		}
		if (gpsStream != null) {
			closeGpsFile();
		}
		stopUpdates();
		savePreferences();
		Log.i("CellTracker", "******************************************** onDestroy");
	}

	// ----[ onPrepareOptionsMenu ]-----------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.d("CellTracker", "in [onPrepareOptionsMenu()]...");
		menu.clear();
		// Add the menu items again:
		addMenuItems(menu);
		return true;
	}

	// ----[ addMenuItems ]-------------------------------------------------

	private void addMenuItems(Menu menu) {
		// The item ids are the menu* fields, which are the cases in onOptionsItemSelected. The third
		// argument sets the display order.
		menu.add(Menu.FIRST, menuSave, 6, "Save");
		menu.add(Menu.FIRST, menuExit, 3, "Exit");
		menu.add(2, menuMapView, 1, mapView.isSatellite() == false ? "Map View " + "*"
				: "Map View ");
		menu.add(2, menuSatellite, 4, mapView.isSatellite() ? "Satellite " + "*"
				: "Satellite ");
		menu.add(3, menuAutoCenter, 2, autoCenter ? "Auto Center " + "*" : "Auto Center ");
		menu.add(3, menuDontCenter, 5, autoCenter == false ? "Don't Center " + "*"
				: "Don't Center ");
		menu.add(4, menuSmallStep, 7,
				minDistance == 2 ? "Small Step 2.0 m " + "*"
						: "Small Step 2.0 m ");
		menu.add(4, menuLargeStep, 8,
				minDistance == 20 ? "Large Step 20.0 m " + "*"
						: "Large Step 20.0 m ");
		menu.add(5, menuShortTime, 9,
				minTime == 1000 ? "Short Time 1000 msec " + "*"
						: "Short Time 1000 msec ");
		menu.add(5, menuLongTime, 10,
				minTime == 10000 ? "Long Time 10000 msec " + "*"
						: "Long Time 10000 msec ");
	}

	// ----[ onOptionsItemSelected ]----------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtnValue = false;
		int id = item.getItemId();
		Log.d("CellTracker", "Menu Item: ID [" + id + "] selected");
		switch (id) {
			case menuSave:
				if (cellStream != null) {
					closeCellFile();
					showToast("Saved: " + logDirectory + "/"
							+ cellFileName + " with " + cellFileRows
							+ " lines");
					openCellFile();
				}
				if (gpsStream != null) {
					closeGpsFile();
					showToast("Saved: " + logDirectory + "/"
							+ gpsFileName + " with " + gpsFileRows + " lines");
					openGpsFile();
				}
				rtnValue = true;
				break;
			case menuExit:
				Log.d("CellTracker", "EXIT ---- leaving activity...");
				exitApp();
				rtnValue = true;
				break;
			case menuMapView:
				mapView.setSatellite(false);
				rtnValue = true;
				break;
			case menuSatellite:
				mapView.setSatellite(true);
				rtnValue = true;
				break;
			case menuAutoCenter:
				autoCenter = true;
				animateToTarget();
				rtnValue = true;
				break;
			case menuDontCenter:
				autoCenter = false;
				rtnValue = true;
				break;
			// Each step or time choice keeps the other setting and re-registers location updates
			// through setGpsParams.
			case menuSmallStep:
				setGpsParams(minTime, 2);
				rtnValue = true;
				break;
			case menuLargeStep:
				setGpsParams(minTime, 20);
				rtnValue = true;
				break;
			case menuShortTime:
				setGpsParams(1000, minDistance);
				rtnValue = true;
				break;
			case menuLongTime:
				setGpsParams(10000, minDistance);
				rtnValue = true;
				break;
			default:
				Log.w("CellTracker", "Menu: UNKNOWN ID selected: " + id);
				rtnValue = super.onOptionsItemSelected(item);
				break;
		}
		return rtnValue;
	}

	// ----[ setGpsParams ]-------------------------------------------------

	private void setGpsParams(int minTime, float minDistance) {
		Log.d("CellTracker", "in [setGPSParams()]...");
		if (locationManager != null) {
			if (locationListening) {
				locationManager.removeUpdates(locationListener);
				locationManager.removeUpdates(locationListener);
				locationListening = false;
			}
			this.minTime = minTime;
			this.minDistance = minDistance;
			Log.d("CellTracker", "GPS minDistance " + this.minDistance
					+ " minTime " + this.minTime);
			if (!locationListening) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, this.minTime,
						this.minDistance, locationListener);
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, this.minTime,
						this.minDistance, locationListener);
				locationListening = true;
			}
		}
	}

	// ----[ onCreateOptionsMenu ]------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d("CellTracker", "in [onCreateOptionsMenu()]...");
		addMenuItems(menu);
		return true;
	}

	// ----[ onBackPressed ]-------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.w("CellTracker", "in [onBackPressed()]...");
	}

	// ----[ showToast ]----------------------------------------------------

	void showToast(CharSequence text) {
		Toast.makeText(CellTracker.this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * mkdirs returns false when the directory already exists, so only a new directory is logged; a
	 * directory that cannot be made is not reported here, and the later file open fails and logs
	 * instead.
	 */
	private File getLogDirectory() {
		if (externalStorage == null) {
			externalStorage = Environment.getExternalStorageDirectory();
		}
		String logDirectoryPath = externalStorage.getAbsolutePath()
				+ "/CellTracker";
		File directory = new File(logDirectoryPath);
		boolean created = directory.mkdirs();
		if (created) {
			Log.i("CellTracker", "Made new directory " + logDirectoryPath);
		}
		return directory;
	}

	/**
	 * This uses the platform default charset. After a write failure the stream is closed and set
	 * to null, so later lines are dropped until openCellFile runs again.
	 */
	private void writeCellLine(String outLine) {
		if (cellStream != null) {
			byte[] buffer = outLine.getBytes();
			try {
				cellStream.write(buffer, 0, buffer.length);
			} catch (IOException ioex) {
				Log.e("CellTracker", "File write failed: e " + ioex);
				closeCellFile();
				cellStream = null;
			}
		}
	}

	/**
	 * Action given to runOnFirstFix: copies the overlay's location into targetPoint, zooms to
	 * level 16 and animates the map there.
	 */
	private static class FirstFixAction implements Runnable {
		CellTracker cellTracker;
		public FirstFixAction(CellTracker cellTracker) {
			this.cellTracker = cellTracker;
		}
		@Override
		public void run() {
			Log.d("CellTracker", "in [startOverlay()]...");
			cellTracker.targetPoint = new GeoPoint(
					cellTracker.myLocationOverlay.getMyLocation().getLatitudeE6(),
					cellTracker.myLocationOverlay.getMyLocation().getLongitudeE6());
			cellTracker.mapController.setZoom(16);
			cellTracker.mapController.animateTo(cellTracker.targetPoint);
		}
	}

	/**
	 * Writes one caller-built line to the GPS file. The row counters advance even when the write
	 * fails, and the 5001st row of a file switches to a new file; gpsTotalRows keeps counting
	 * across files.
	 */
	final synchronized void writeGpsRow(String outLine) {
		if (gpsStream != null) {
			if (gpsWriteBusy) {
				Log.e("CellTracker", "ERROR: writeGpsRow RE-ENTERED!");
				return;
			} else {
				gpsWriteBusy = true;
			}
			if (gpsStream != null) {
				byte[] buffer = outLine.getBytes();
				try {
					gpsStream.write(buffer, 0, buffer.length);
				} catch (IOException ioex) {
					Log.e("CellTracker", "File write failed: e " + ioex);
					closeGpsFile();
					gpsStream = null;
				}
			}
			gpsTotalRows++;
			gpsFileRows++;
			if (gpsFileRows > 5000) { // new file every 5 thousand lines
				closeGpsFile();
				openGpsFile();
			}
			gpsWriteBusy = false;
		}
	}

	/**
	 * Static logging helpers with the same tag, usable by code that holds no reference to the
	 * activity.
	 */
	static void logDebug(String message) {
		Log.d("CellTracker", message);
	}

	static void logInfo(String message) {
		Log.i("CellTracker", message);
	}

	static void logMessage(String message) {
		Log.w("CellTracker", message);
	}

	static void logError(String message) {
		Log.e("CellTracker", message);
	}
}  // end of Class Cell Tracker
