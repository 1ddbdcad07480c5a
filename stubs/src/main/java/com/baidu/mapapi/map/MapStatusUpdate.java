/* Stand-in for the Baidu map SDK's map move. */
package com.baidu.mapapi.map;

public class MapStatusUpdate {
}
