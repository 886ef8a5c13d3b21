/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** One bus or metro leg of a transit plan. */
public class MKLine {

	private final String title;
	private final int numViaStops;
	private final int distance;
	private final MKPoiInfo getOnStop;
	private final MKPoiInfo getOffStop;

	MKLine(String title, int numViaStops, int distance, MKPoiInfo getOnStop, MKPoiInfo getOffStop) {
		this.title = title;
		this.numViaStops = numViaStops;
		this.distance = distance;
		this.getOnStop = getOnStop;
		this.getOffStop = getOffStop;
	}

	public String getTitle() {
		return title;
	}

	public int getNumViaStops() {
		return numViaStops;
	}

	public int getDistance() {
		return distance;
	}

	public MKPoiInfo getGetOnStop() {
		return getOnStop;
	}

	public MKPoiInfo getGetOffStop() {
		return getOffStop;
	}
}
