/* Stand-in for the "hh" native ad SDK's loader: the load it starts finds no ad and tells the
   caller so through its own LoadError callback. */
package com.centent.hh.b.mian;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.centent.hh.b.HhInfo;

public class HmNative {

    /** Starts the load; it answers later on the main thread, as a network load would: no ad. */
    public HmNative(Context context, String type, final NativeListener listener, int count) {
        // One failure is posted per loader, and the type and count are ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.LoadError("no ad");
            }
        });
    }

    public void upLoadNativeShow(Context context, HhInfo info) {
    }

    public void upLoadNativeClick(Context context, HhInfo info) {
    }
}
