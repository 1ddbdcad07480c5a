/*
 * A task that carries an event string and only sleeps half a second, so hub listeners get its
 * finish notification shortly after it is submitted.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;

public class BusEvent extends DownloadTask {

    public String event;

    public BusEvent(Context context, String event) {
        super(context);
        this.event = event;
    }

    @Override
    public String getType() {
        return "type_notify";
    }

    @Override
    public void doWork() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

}
