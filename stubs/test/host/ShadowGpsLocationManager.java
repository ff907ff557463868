// Stand-in for the device's GpsStatus service: Robolectric's LocationManager shadow refuses the
// GpsStatus APIs on SDK 35, which a device still serves to an app that targets 30 or less. Named
// for every Robolectric run in robolectric.properties.
package host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArrayList<GpsStatus.Listener>();
	private final List<GpsStatus.NmeaListener> nmeaListeners = new CopyOnWriteArrayList<GpsStatus.NmeaListener>();
	private GnssStatus lastGnssStatus = new GnssStatus.Builder().build();
	private int timeToFirstFix = 0;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return gpsStatusListeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		return nmeaListeners.add(listener);
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}

	/**
	 * The argument is ignored and a new GpsStatus is made on each call, unlike the platform, which
	 * fills and returns the object passed in when it is not null.
	 */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(lastGnssStatus, timeToFirstFix);
	}

	@Override
	public void simulateGnssStatusStarted() {
		super.simulateGnssStatusStarted();
		notifyGpsStatus(GpsStatus.GPS_EVENT_STARTED);
	}

	@Override
	public void simulateGnssStatusFirstFix(int ttff) {
		timeToFirstFix = ttff;
		super.simulateGnssStatusFirstFix(ttff);
		notifyGpsStatus(GpsStatus.GPS_EVENT_FIRST_FIX);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		lastGnssStatus = status;
		super.simulateGnssStatus(status);
		notifyGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	@Override
	public void simulateGnssStatusStopped() {
		super.simulateGnssStatusStopped();
		notifyGpsStatus(GpsStatus.GPS_EVENT_STOPPED);
	}

	@Override
	public void simulateNmeaMessage(String message, long timestamp) {
		super.simulateNmeaMessage(message, timestamp);
		for (GpsStatus.NmeaListener listener : nmeaListeners) {
			listener.onNmeaReceived(timestamp, message);
		}
	}

	private void notifyGpsStatus(int event) {
		for (GpsStatus.Listener listener : gpsStatusListeners) {
			listener.onGpsStatusChanged(event);
		}
	}
}
