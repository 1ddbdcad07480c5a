/*
 * Opens the image URL after HttpHunter.route maps it to the configured server, then decodes the
 * stream in a single pass.
 */
package com.zalnonor.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlemex.http.HttpHunter;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image and decodes it; blocking, so call it off the main thread.
 */
public class AsyncImageBitmapLoader {

    /**
     * The decoded image, or null when it cannot be fetched or decoded.
     */
    public Bitmap loadImageBitmapFromUrl(String url) {
        try {
            InputStream in = new URL(HttpHunter.route(url)).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closed in finally, so the stream is released even when decoding throws.
                in.close();
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
            return null;
        }
    }
}
