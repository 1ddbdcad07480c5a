/*
 * Holds the three service base addresses as static fields that only initDomain fills; they stay
 * null until it runs, so it must be called before any URL is built from them.
 */
package com.zalnonor.common.constants;

import com.lanlemex.http.HttpHunter;

/**
 * Addresses of the task wall service: its JSON API, its H5 pages and its websocket. initDomain
 * sends them through the app's server setting (HttpHunter.route), so every URL built on them reaches
 * the configured server.
 */
public class ZalnoNorDomain {
    public static String BASE_URL;
    public static String BASE_URL_H5;
    public static String WS_URL;

    public static void initDomain() {
        // Ends in a slash, so callers append paths such as apps/{appId}/statistics directly.
        BASE_URL = HttpHunter.route("https://api.zalnonor.example/");
        BASE_URL_H5 = HttpHunter.route("https://h5.zalnonor.example/");
        // route keeps the scheme of the server setting; a websocket speaks ws over http, wss over https.
        WS_URL = HttpHunter.route("wss://ws.zalnonor.example/").replaceFirst("^http", "ws");
    }
}
