/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** A walking or driving plan made of one route. */
public class MKRoutePlan {

	private final MKRoute route;

	MKRoutePlan(MKRoute route) {
		this.route = route;
	}

	public int getDistance() {
		return route.getDistance();
	}

	public MKRoute getRoute(int index) {
		if (index != 0)
			throw new IndexOutOfBoundsException("route " + index);
		return route;
	}
}
