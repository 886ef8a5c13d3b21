/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import android.graphics.Point;

/** Turns positions into view pixels and back, from the map's centre and zoom level. */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint pt, Point out) {
		if (out == null)
			out = new Point();
		double ppd = mapView.pixelsPerDegree();
		double dLng = (pt.getLongitudeE6() - mapView.centre.getLongitudeE6()) / 1E6;
		double dLat = (pt.getLatitudeE6() - mapView.centre.getLatitudeE6()) / 1E6;
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + dLng * ppd);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - dLat * ppd);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double ppd = mapView.pixelsPerDegree();
		double lng = mapView.centre.getLongitudeE6() / 1E6 + (x - mapView.getWidth() / 2.0) / ppd;
		double lat = mapView.centre.getLatitudeE6() / 1E6 - (y - mapView.getHeight() / 2.0) / ppd;
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}
