/* Stand-in for a marker on the empty stand-in map. */
package com.baidu.mapapi.map;

public class Marker {
    public void remove() {
    }
}
