/* Stand-in for the Baidu place search: there is no place data here, so each search reports an
   empty result to the app's listener, later on the main thread as a network answer would come. */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;

public class PoiSearch {

    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        return answerEmpty();
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        return answerEmpty();
    }

    private boolean answerEmpty() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(new PoiResult(new ArrayList<PoiInfo>()));
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
