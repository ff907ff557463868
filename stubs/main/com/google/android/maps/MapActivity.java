// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the members CellTracker calls.
package com.google.android.maps;

import android.app.Activity;

/** An Activity that hosts a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
