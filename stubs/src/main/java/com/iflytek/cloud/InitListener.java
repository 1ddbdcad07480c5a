/* Stand-in for the iFlytek speech SDK's engine start listener, implemented by the app. */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
