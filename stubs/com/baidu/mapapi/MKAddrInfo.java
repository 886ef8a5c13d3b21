/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

/** The answer of a reverse geocode: the address of the nearest known place. */
public class MKAddrInfo {

	public String strAddr;
	public String strBusiness;
	public GeoPoint geoPt;
	public MKGeocoderAddressComponent addressComponents;
	public ArrayList<MKPoiInfo> poiList;
}
