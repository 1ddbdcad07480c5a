/*
 * Handler that only holds a Context; subclasses supply all message handling.
 */
package com.drabelix.reader.internal.widget.cycle;

import android.content.Context;
import android.os.Handler;

public class CycleHandler extends Handler {
    Context context;

    public CycleHandler(Context context) {
        this.context = context;
    }
}
