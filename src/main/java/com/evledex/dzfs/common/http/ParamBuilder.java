/*
 * Accumulates encoded name=value pairs joined by "&" and attaches them to a base url when asked.
 * addParam returns the builder, so calls chain.
 */
package com.evledex.dzfs.common.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the query string of a GET url. Names and values are URL-encoded (UTF-8); a null value is
 * sent as an empty one.
 */
public class ParamBuilder {
    private final StringBuilder query = new StringBuilder();

    public ParamBuilder addParam(String name, String value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(name)).append('=').append(encode(value));
        return this;
    }

    /**
     * Appends the parameters to the base url, after "?" or, when the url has a query already, "&".
     */
    public String buildGetUrl(String baseUrl) {
        if (query.length() == 0) {
            return baseUrl;
        }
        // Example: after addParam("a", "x y"), "/list" gives "/list?a=x+y" and "/list?k=1" gives
        // "/list?k=1&a=x+y". With no params the base is returned unchanged.
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String text) {
        try {
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is not expected at run
            // time.
            throw new IllegalStateException(e);
        }
    }
}
