/* Stand-in for a loaded "hh" native ad. The stand-in HmNative never loads one. */
package com.centent.hh.b;

public class HhInfo {
    private String imgurl;

    public String getImgurl() {
        return imgurl;
    }

    @Override
    public String toString() {
        return "HhInfo{imgurl=" + imgurl + "}";
    }
}
