/* Stand-in for the Baidu Mobads banner view: an empty view that loads no ad and tells its
   listener so through onAdFailed. */
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placeId) {
        super(context);
    }

    /** The load answers later on the main thread, as a network load would: no ad. */
    public void setListener(final AdViewListener listener) {
        // Each setListener call posts one failure, and nothing else ever calls the listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed("no ad");
            }
        });
    }

    public void destroy() {
    }
}
