/* Stand-in for the Baidu search SDK's suggestion listener, implemented by the app. */
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
