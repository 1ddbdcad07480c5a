/* Stand-in for the Tencent GDT ad SDK's loaded native ad. The stand-in NativeAD never loads one,
   so nothing implements it. */
package com.qq.e.ads.nativ;

import android.view.View;

import java.util.List;

public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getImgUrl();

    List<String> getImgList();

    int getAdPatternType();

    void onExposured(View view);

    void onClicked(View view);
}
