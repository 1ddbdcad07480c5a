/* Stand-in for the Baidu map controller of the empty stand-in MapView: it accepts the location
   dot, markers and moves, and draws nothing. */
package com.baidu.mapapi.map;

public class BaiduMap {

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }

    public Marker addOverlay(MarkerOptions options) {
        return new Marker();
    }

    public void animateMapStatus(MapStatusUpdate update) {
    }
}
