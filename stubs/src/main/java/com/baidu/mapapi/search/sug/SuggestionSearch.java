/* Stand-in for the Baidu place name suggestion search. The app registers its listener but asks
   for no suggestions, so none are ever reported. */
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
    }

    public void destroy() {
    }
}
