/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;

/** Draws a walking or driving route as a straight blue line from its start to its end. */
public class RouteOverlay extends Overlay {

	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	public void setDrawFocusedItem(boolean draw) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (route != null)
			drawLine(canvas, mapView, route.start, route.end, 0xff2060d0);
	}
}
