/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import android.content.Context;

/** The map engine: here it only hands out the location manager. */
public class BMapManager {

	private final Context context;
	private MKLocationManager locationManager = null;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public MKLocationManager getLocationManager() {
		if (locationManager == null)
			locationManager = new MKLocationManager(context);
		return locationManager;
	}
}
