/* Stand-in for the Baidu search SDK's place detail result (never searched by the app). */
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
