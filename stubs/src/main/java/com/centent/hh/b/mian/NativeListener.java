/* Stand-in for the "hh" native ad SDK's load listener, implemented by the app. */
package com.centent.hh.b.mian;

import java.util.List;

public interface NativeListener {
    void LoadSuccess(List list);

    void LoadError(String msg);
}
