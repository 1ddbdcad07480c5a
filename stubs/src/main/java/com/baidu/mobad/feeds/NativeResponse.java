/* Stand-in for a loaded Baidu Mobads native ad. The stand-in BaiduNative never loads one, so
   nothing implements it. */
package com.baidu.mobad.feeds;

import android.content.Context;
import android.view.View;

public interface NativeResponse {
    String getImageUrl();

    boolean isAdAvailable(Context context);

    void recordImpression(View view);

    void handleClick(View view);
}
