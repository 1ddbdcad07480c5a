/* Stand-in for the QQ Connect SDK's result listener, implemented by the app. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
