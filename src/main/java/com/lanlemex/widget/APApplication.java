/*
 * Runs APConfig.config(this) once, when the application process is created.
 */
package com.lanlemex.widget;

import android.app.Application;

import com.lanlemex.util.APConfig;

public class APApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        APConfig.config(this);
    }
}
