/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

/** One page of a place search. */
public class MKPoiResult {

	private final ArrayList<MKPoiInfo> pois;
	private final int numPages;
	private final int pageIndex;

	MKPoiResult(ArrayList<MKPoiInfo> pois, int numPages, int pageIndex) {
		this.pois = pois;
		this.numPages = numPages;
		this.pageIndex = pageIndex;
	}

	public int getCurrentNumPois() {
		return pois.size();
	}

	public int getNumPages() {
		return numPages;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}
}
