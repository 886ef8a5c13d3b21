/*
 * Plain stand-in of the map SDK (com.baidu.mapapi): the real map renderer, location device and
 * search service can't be had here. Written from the app's calls only.
 */
package com.baidu.mapapi;

/** The answer of a suggestion search; the app reads nothing from it. */
public class MKSuggestionResult {
}
