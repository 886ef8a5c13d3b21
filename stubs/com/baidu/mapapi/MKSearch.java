/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Searches the places of places.tsv (name, address, phone, city, latitude, longitude; tab
 * separated). Each search answers its listener later, on the main thread. Error codes given to
 * the listener: 0 found, NOT_FOUND nothing found. A search with bad arguments returns -1 and
 * does not answer.
 */
public class MKSearch {

	static final int NOT_FOUND = 100;

	private static final String TAG = "MKSearch";
	private static final String PLACES = "/com/baidu/mapapi/places.tsv";
	private static final double EARTH_RADIUS = 6378137.0;
	/** reverseGeocode and stop names know nothing farther than this from a place (metres) */
	private static final double MAX_PLACE_DISTANCE = 50000;

	private static int pageCapacity = 10;
	private static ArrayList<MKPoiInfo> places = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener = null;
	private ArrayList<MKPoiInfo> lastMatches = null;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return listener != null;
	}

	/** All plans are the same straight line, so the policy changes nothing. */
	public int setTransitPolicy(int policy) {
		return 0;
	}

	public static void setPoiPageCapacity(int capacity) {
		if (capacity > 0)
			pageCapacity = capacity;
	}

	/** Places whose name or address contains key, within radius metres of centre, nearest first. */
	public int poiSearchNearBy(String key, final GeoPoint centre, int radius) {
		if (key == null || key.length() == 0 || centre == null || radius <= 0)
			return -1;

		ArrayList<MKPoiInfo> matches = new ArrayList<MKPoiInfo>();
		for (MKPoiInfo place : places()) {
			if ((place.name.contains(key) || place.address.contains(key))
					&& distance(centre, place.pt) <= radius)
				matches.add(place);
		}
		Collections.sort(matches, new Comparator<MKPoiInfo>() {
			public int compare(MKPoiInfo a, MKPoiInfo b) {
				return Double.compare(distance(centre, a.pt), distance(centre, b.pt));
			}
		});

		lastMatches = matches;
		return goToPoiPage(0);
	}

	/** Answers with the given page of the last place search. */
	public int goToPoiPage(int index) {
		if (lastMatches == null || index < 0)
			return -1;
		if (lastMatches.isEmpty()) {
			answerPoi(null, NOT_FOUND);
			return 0;
		}
		int pages = (lastMatches.size() + pageCapacity - 1) / pageCapacity;
		if (index >= pages)
			return -1;
		int from = index * pageCapacity;
		int to = Math.min(from + pageCapacity, lastMatches.size());
		answerPoi(new MKPoiResult(new ArrayList<MKPoiInfo>(lastMatches.subList(from, to)), pages, index), 0);
		return 0;
	}

	private void answerPoi(final MKPoiResult res, final int iError) {
		post(new Runnable() {
			public void run() {
				listener.onGetPoiResult(res, 0, iError);
			}
		});
	}

	/** The address of the place nearest to pt. */
	public int reverseGeocode(GeoPoint pt) {
		if (pt == null)
			return -1;
		MKPoiInfo place = nearest(pt);
		final MKAddrInfo info;
		if (place == null) {
			info = null;
		}
		else {
			info = new MKAddrInfo();
			info.strAddr = place.address;
			info.strBusiness = place.name;
			info.geoPt = pt;
			info.addressComponents = new MKGeocoderAddressComponent();
			info.addressComponents.city = place.city;
			info.poiList = new ArrayList<MKPoiInfo>();
			info.poiList.add(place);
		}
		post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(info, info == null ? NOT_FOUND : 0);
			}
		});
		return 0;
	}

	/** One plan: a line straight from start to end, its stops named after the nearest places. */
	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		if (!valid(start) || !valid(end))
			return -1;
		int d = (int) distance(start.pt, end.pt);
		MKPoiInfo on = stop(start.pt, "起点");
		MKPoiInfo off = stop(end.pt, "终点");
		MKLine line = new MKLine("直达线(" + on.name + "-" + off.name + ")", Math.max(1, d / 1000), d, on, off);
		final MKTransitRouteResult res = new MKTransitRouteResult(new MKTransitRoutePlan(start.pt, end.pt, line));
		post(new Runnable() {
			public void run() {
				listener.onGetTransitRouteResult(res, 0);
			}
		});
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (!valid(start) || !valid(end))
			return -1;
		final MKWalkingRouteResult res = new MKWalkingRouteResult(plan(start, end));
		post(new Runnable() {
			public void run() {
				listener.onGetWalkingRouteResult(res, 0);
			}
		});
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (!valid(start) || !valid(end))
			return -1;
		final MKDrivingRouteResult res = new MKDrivingRouteResult(plan(start, end));
		post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(res, 0);
			}
		});
		return 0;
	}

	private static boolean valid(MKPlanNode node) {
		return node != null && node.pt != null;
	}

	private static MKRoutePlan plan(MKPlanNode start, MKPlanNode end) {
		return new MKRoutePlan(new MKRoute(start.pt, end.pt, (int) distance(start.pt, end.pt)));
	}

	/** A stop at pt, named after the nearest place (or the given name when none is near). */
	private static MKPoiInfo stop(GeoPoint pt, String name) {
		MKPoiInfo place = nearest(pt);
		MKPoiInfo stop = new MKPoiInfo();
		stop.name = place == null ? name : place.name;
		stop.city = place == null ? null : place.city;
		stop.pt = pt;
		return stop;
	}

	private void post(Runnable answer) {
		if (listener != null)
			handler.post(answer);
	}

	private static MKPoiInfo nearest(GeoPoint pt) {
		MKPoiInfo best = null;
		double bestDistance = MAX_PLACE_DISTANCE;
		for (MKPoiInfo place : places()) {
			double d = distance(pt, place.pt);
			if (d <= bestDistance) {
				best = place;
				bestDistance = d;
			}
		}
		return best;
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static synchronized ArrayList<MKPoiInfo> places() {
		if (places != null)
			return places;
		places = new ArrayList<MKPoiInfo>();
		InputStream in = MKSearch.class.getResourceAsStream(PLACES);
		if (in == null) {
			Log.w(TAG, "no place data " + PLACES);
			return places;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] col = line.split("\t", -1);
				if (line.startsWith("#") || col.length < 6)
					continue;
				MKPoiInfo place = new MKPoiInfo();
				place.name = col[0].trim();
				place.address = col[1].trim();
				place.phoneNum = col[2].trim().length() == 0 ? null : col[2].trim();
				place.city = col[3].trim();
				place.pt = new GeoPoint((int) Math.round(Double.parseDouble(col[4].trim()) * 1E6),
						(int) Math.round(Double.parseDouble(col[5].trim()) * 1E6));
				places.add(place);
			}
		} catch (IOException e) {
			Log.w(TAG, "reading " + PLACES + ": " + e.getMessage());
		} catch (NumberFormatException e) {
			Log.w(TAG, "bad position in " + PLACES + ": " + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return places;
	}
}
