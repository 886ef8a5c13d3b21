/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import android.location.Location;

/** Receives position fixes from MKLocationManager. */
public interface LocationListener {

	void onLocationChanged(Location location);
}
