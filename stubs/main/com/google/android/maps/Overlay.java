// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the members CellTracker calls.
package com.google.android.maps;

/** A layer drawn over a MapView; the stand-in draws nothing. */
public abstract class Overlay {
}
