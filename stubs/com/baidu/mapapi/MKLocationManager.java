/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Hands the fixes of the platform's LocationManager (GPS and network providers) to the
 * app's LocationListeners, on the main thread.
 */
public class MKLocationManager {

	private static final String TAG = "MKLocationManager";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		this.context = context;
	}

	private LocationManager platform() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean requestLocationUpdates(final LocationListener listener) {
		LocationManager lm = platform();
		if (listener == null || lm == null || forwarders.containsKey(listener))
			return false;

		final android.location.LocationListener forwarder = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		forwarders.put(listener, forwarder);

		List<String> all = lm.getAllProviders();
		Location last = null;
		for (String provider : PROVIDERS) {
			if (!all.contains(provider))
				continue;
			try {
				lm.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			} catch (SecurityException e) {
				Log.w(TAG, "no permission for " + provider + ": " + e.getMessage());
			}
		}

		// the last known fix is handed over at once, unless the listener was removed meanwhile
		if (last != null) {
			final Location fix = last;
			handler.post(new Runnable() {
				public void run() {
					if (forwarders.get(listener) == forwarder)
						listener.onLocationChanged(fix);
				}
			});
		}
		return true;
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		LocationManager lm = platform();
		if (forwarder != null && lm != null)
			lm.removeUpdates(forwarder);
	}
}
