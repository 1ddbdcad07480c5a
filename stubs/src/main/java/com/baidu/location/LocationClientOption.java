/* Stand-in for the Baidu location SDK's settings: GPS or not, the interval between fixes in ms,
   and address type ("all" looks the address up). Coordinates stay WGS84 whatever type is asked. */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    int scanSpan;
    String addrType;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }
}
