/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/** Something drawn over the map; MapView calls draw for each overlay in its list. */
public class Overlay {

	public Overlay() {
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws a straight line between two points, with a dot at each end. */
	static void drawLine(Canvas canvas, MapView mapView, GeoPoint from, GeoPoint to, int colour) {
		if (from == null || to == null)
			return;
		Point a = mapView.getProjection().toPixels(from, null);
		Point b = mapView.getProjection().toPixels(to, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(colour);
		paint.setStrokeWidth(6);
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
		canvas.drawCircle(a.x, a.y, 8, paint);
		canvas.drawCircle(b.x, b.y, 8, paint);
	}
}
