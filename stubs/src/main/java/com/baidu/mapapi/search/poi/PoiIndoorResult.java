/* Stand-in for the Baidu search SDK's indoor place result (never searched by the app). */
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
