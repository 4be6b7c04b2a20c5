/*
 * Volley runs the request in this order: it posts getParams as a form body with getHeaders added,
 * then calls parseNetworkResponse on its network thread and, on success, deliverResponse, which
 * passes the object to the listener. The caller supplies both the Gson instance and the target
 * type, so any deserializers registered on that Gson do the mapping.
 */
package com.sd.instalxpert.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.SessionPreferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the form params with the stored access token and parses the reply with the given Gson
 * into the given type. A reply that does not parse goes to the error listener.
 */
public class InstalxpertPostRequest<T> extends Request<T> {
    private final Map<String, String> params;
    private final Type type;
    private final Gson gson;
    private final Response.Listener<T> listener;

    public InstalxpertPostRequest(String url, Map<String, String> params, Type type, Gson gson, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.type = type;
        this.gson = gson;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is read on each call, not at construction, so a token stored after the request
        // was built is still sent; an empty token means no Authorization header.
        String accessToken = App.getSessionPreferences().getString(SessionPreferences.KEY_ACCESS_TOKEN, "");
        if (!accessToken.equals("")) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset named in Content-Type, falling back to UTF-8
            // when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = gson.fromJson(json, type);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
