/*
 * A Volley StringRequest whose form body comes from a map that is filled one field at a time with
 * setParams. Volley reads getParams when it builds a POST or PUT body, and setting the same key
 * twice keeps the last value.
 */
package com.lanrarex.kr;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley string request that posts the form fields set through setParams.
 */
public class StringFormRequest extends StringRequest {
    private final Map<String, String> params = new HashMap<String, String>();

    public StringFormRequest(int method, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setParams(String key, String value) {
        params.put(key, value);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
