/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

/** Draws the device's last position as a blue dot while enabled. There is no compass. */
public class MyLocationOverlay extends Overlay {

	private final MapView mapView;
	private final MKLocationManager locationManager;
	private final Paint paint = new Paint();
	private boolean enabled = false;
	private Location fix = null;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			fix = location;
			mapView.invalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = new MKLocationManager(context);
		paint.setAntiAlias(true);
		paint.setColor(0xff3070e0);
	}

	public boolean enableMyLocation() {
		if (!enabled)
			enabled = locationManager.requestLocationUpdates(listener);
		return enabled;
	}

	public void disableMyLocation() {
		enabled = false;
		locationManager.removeUpdates(listener);
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!enabled || fix == null)
			return;
		GeoPoint pt = new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
		Point p = mapView.getProjection().toPixels(pt, null);
		canvas.drawCircle(p.x, p.y, 10, paint);
	}
}
