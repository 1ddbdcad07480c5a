/*
 * Callback interface that reports an integer progress value to a listener.
 */
package com.drabelix.reader.internal.callback2;

public interface ResultCallback {
    void onProgress(int progress);
}
