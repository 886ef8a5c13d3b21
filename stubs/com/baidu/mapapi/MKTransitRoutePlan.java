/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** A transit plan: one line straight from start to end, no walking legs. */
public class MKTransitRoutePlan {

	final GeoPoint start;
	final GeoPoint end;
	private final MKLine line;

	MKTransitRoutePlan(GeoPoint start, GeoPoint end, MKLine line) {
		this.start = start;
		this.end = end;
		this.line = line;
	}

	public String getContent() {
		return line.getTitle() + ": " + line.getGetOnStop().name + " - " + line.getGetOffStop().name;
	}

	public int getNumLines() {
		return 1;
	}

	public MKLine getLine(int index) {
		if (index != 0)
			throw new IndexOutOfBoundsException("line " + index);
		return line;
	}

	public int getNumRoute() {
		return 0;
	}

	public MKRoute getRoute(int index) {
		throw new IndexOutOfBoundsException("route " + index);
	}
}
