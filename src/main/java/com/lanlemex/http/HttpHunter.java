/*
 * Every public call ends in request, which reroutes the URL, opens an HttpURLConnection with fixed
 * timeouts, writes an optional body in UTF-8 and reads the whole reply into memory before decoding
 * it. The variants differ only in method, content type, reply charset and user agent. Any failure,
 * including a status outside 200 to 299, is logged with the URL as written and becomes null, so
 * callers test for null instead of catching.
 */
package com.lanlemex.http;

import android.content.Context;

import com.lanlemex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls of the app: each returns the reply's body, or null when the call fails or the
 * server answers with an error status. Call it off the main thread.
 *
 * Server setting: when the system property {@value #SERVER_PROPERTY} holds a base URL (such as
 * http://127.0.0.1:8080), a request for scheme://host/path?query is sent to base/host/path?query
 * instead (see {@link #route(String)}); unset, every URL is used as written.
 */
public class HttpHunter {

    /**
     * Read on every request, so setting it at run time affects the next call.
     */
    public static final String SERVER_PROPERTY = "reader.server";

    /**
     * In milliseconds: 15 seconds to connect and 30 seconds of silence per read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final String MOBILE_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    /** The URL a request really goes to: as written, or on the server the setting names. */
    public static String route(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // When the setting is unset or empty, or there is no URL, the URL is left unchanged.
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        String rest = url.substring(schemeEnd + 3);
        int pathStart = rest.length();
        // The host ends at the first slash, question mark or hash, or at the end of the text.
        for (char c : new char[]{'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < pathStart) {
                pathStart = i;
            }
        }
        String host = rest.substring(0, pathStart);
        int colon = host.indexOf(':');
        // The port is dropped; only the host name goes into the new path.
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        String path = rest.substring(pathStart);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + "/" + host + path;
    }

    public static String get(String url) {
        return get(url, "UTF-8", false);
    }

    public static String get(String url, String charset) {
        return get(url, charset, false);
    }

    /** GET, the body read in the given charset; mobile asks for the site's mobile pages. */
    public static String get(String url, String charset, boolean mobile) {
        return request("GET", url, null, null, charset, mobile);
    }

    public static String getRequest(Context context, String url) {
        return get(url);
    }

    /** POST of the map as a form; a null map posts an empty form. */
    public static String postMap(Context context, String url, Map<String, ?> params) {
        // The body is never null here, so even a null map sends a POST with an empty form.
        return request("POST", url, encodeForm(params), "application/x-www-form-urlencoded; charset=UTF-8", "UTF-8", false);
    }

    public static String postString(Context context, String url, String body) {
        return request("POST", url, body, "text/plain; charset=UTF-8", "UTF-8", false);
    }

    public static String postStringForJson(Context context, String url, String json) {
        return request("POST", url, json, "application/json; charset=UTF-8", "UTF-8", false);
    }

    /** POST to a chapter address that the book server handed out. */
    public static String theServerBookpostRequest(Context context, String url, Map<String, ?> params) {
        return postMap(context, url, params);
    }

    private static String encodeForm(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    // Keys and values are URL-encoded in UTF-8, and pairs follow the map's
                    // iteration order; a null value sends key= with nothing after it.
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                    if (e.getValue() != null) {
                        sb.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                    }
                }
            } catch (Exception e) {
                // On failure, the form built so far is still posted.
                LogUtil.x(e);
            }
        }
        return sb.toString();
    }

    private static String request(String method, String url, String body, String contentType, String charset, boolean mobile) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(route(url)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (mobile) {
                conn.setRequestProperty("User-Agent", MOBILE_AGENT);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                // The body is always UTF-8, matching the charset in every content type used.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Sends the request and reads the status; an unsuccessful status returns null without
            // reading the body.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                LogUtil.e("HttpHunter", method + " " + url + " -> " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded only after all bytes are in, so a multi-byte character split
            // across reads stays whole; an unknown charset name throws and ends as null.
            return bytes.toString(charset == null ? "UTF-8" : charset);
        } catch (Exception e) {
            LogUtil.e("HttpHunter", method + " " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
