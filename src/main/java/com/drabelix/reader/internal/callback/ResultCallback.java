/*
 * Single-method callback that receives an int result.
 */
package com.drabelix.reader.internal.callback;

/**
 * Reports a result as a single int. It has no error callback.
 */
public interface ResultCallback {
    void onResult(int type);
}
