/*
 * The delivery choices that a Subscriber annotation's mode can name.
 */
package com.zalnonor.common.bus;

/**
 * Where a subscriber method runs: MAIN on the main thread, POST on the thread that posts.
 */
public enum ThreadMode {
    MAIN,
    POST
}
