/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** The start or end of a route search. */
public class MKPlanNode {

	public GeoPoint pt;
}
