/*
 * A lazily created singleton wrapping one Volley queue and one shared header map. init must run
 * first: it builds the queue from the application context and stores appSecret as a header, and
 * every request then sends that same map. GET parameters are appended to the query string, while
 * POST parameters become the form body through getParams. Both paths end in enqueue, which turns
 * Volley's two callbacks into the two-method RequestListener.
 */
package com.zalnonor.common.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the task wall's requests through one Volley queue; results come back on the main thread.
 */
public class ZalnoNorNetworkManager {
    private static ZalnoNorNetworkManager instance;
    private RequestQueue requestQueue;
    /**
     * The same map is returned by getHeaders and by every request, so a header put here later
     * reaches all requests sent after it.
     */
    private final Map<String, String> headers = new HashMap<>();

    public interface RequestListener {
        void onSuccess(String data);

        void onError(String error);
    }

    public static synchronized ZalnoNorNetworkManager getInstance() {
        if (instance == null)
            instance = new ZalnoNorNetworkManager();
        return instance;
    }

    public void init(Context context, String appSecret) {
        // The application context keeps the queue from holding an activity; requestQueue is null
        // until this line, so init must precede any request.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        headers.put("appSecret", appSecret);
    }

    /**
     * Headers sent with every request, and with the wall's pages loaded in a WebView.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void enquneGetRequest(String url, RequestMap params, RequestListener listener) {
        // Each pair is encoded and appended after any query already in url; for example, url a/b
        // with {userId:7} gives a/b?userId=7.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet())
                builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        enqueue(Request.Method.GET, builder.build().toString(), null, listener);
    }

    public void enqunePostRequest(String url, RequestMap params, RequestListener listener) {
        enqueue(Request.Method.POST, url, params, listener);
    }

    private void enqueue(int method, String url, final RequestMap params, final RequestListener listener) {
        requestQueue.add(new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A server reply yields text such as "HTTP 404"; with no response at all, as on a
                // timeout, the error's own text is passed on.
                listener.onError(error.networkResponse != null ? "HTTP " + error.networkResponse.statusCode : String.valueOf(error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        });
    }
}
