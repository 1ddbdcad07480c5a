/* Stand-in for the HT banner ad listener, implemented by the app. */
package com.beldedex.adlib.callback;

public interface OnHTAdListener {
    void onAdLoadSuccess();

    void onAdLoadFail(int errorCode);

    void onAdClicked();
}
