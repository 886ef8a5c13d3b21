/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** Receives the answers of MKSearch, on the main thread. iError 0 means success. */
public interface MKSearchListener {

	void onGetAddrResult(MKAddrInfo res, int iError);

	void onGetDrivingRouteResult(MKDrivingRouteResult res, int iError);

	void onGetPoiResult(MKPoiResult res, int type, int iError);

	void onGetTransitRouteResult(MKTransitRouteResult res, int iError);

	void onGetWalkingRouteResult(MKWalkingRouteResult res, int iError);

	void onGetBusDetailResult(MKBusLineResult res, int iError);

	void onGetSuggestionResult(MKSuggestionResult res, int iError);
}
