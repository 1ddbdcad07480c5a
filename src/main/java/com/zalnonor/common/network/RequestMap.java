/*
 * An insertion-ordered string map, so parameters reach the query or form body in put order.
 */
package com.zalnonor.common.network;

import java.util.LinkedHashMap;

/**
 * Request parameters, in the order they are put: the query of a GET, the form of a POST.
 */
public class RequestMap extends LinkedHashMap<String, String> {

    public RequestMap() {
    }

    public RequestMap(String key, String value) {
        put(key, value);
    }
}
