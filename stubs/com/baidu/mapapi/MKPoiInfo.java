/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** One place. phoneNum is null when the place has no phone. */
public class MKPoiInfo {

	public String name;
	public String address;
	public String phoneNum;
	public String city;
	public GeoPoint pt;
}
