/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** The answer of a walking search: one plan. */
public class MKWalkingRouteResult {

	private final MKRoutePlan plan;

	MKWalkingRouteResult(MKRoutePlan plan) {
		this.plan = plan;
	}

	public MKRoutePlan getPlan(int index) {
		if (index != 0)
			throw new IndexOutOfBoundsException("plan " + index);
		return plan;
	}
}
