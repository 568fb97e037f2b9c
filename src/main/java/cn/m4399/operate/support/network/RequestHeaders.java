package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.util.AppContext;

import java.util.HashMap;

public class RequestHeaders {
    private HashMap<String, String> headers;

    /**
     * Every default header set starts with the User-Agent entry.
     */
    static RequestHeaders createDefault() {
        RequestHeaders rh = new RequestHeaders();
        rh.headers = new HashMap<>();

        return rh.addHeader("User-Agent", getUserAgent());
    }

    /**
     * Default user agent when build a Http request
     *
     * @return Http user agent
     */
    public static String getUserAgent() {
        // If the system property is absent, the result is null, or "null " followed by the suffix
        // when one is set.
        String systemUserAgent = System.getProperty("http.agent");
        String uaPostfix = AppContext.options().userAgentSuffix;

        if (!TextUtils.isEmpty(uaPostfix)) {
            return systemUserAgent + " " + uaPostfix;
        }

        return systemUserAgent;
    }

    /**
     * Add custom request headers
     *
     * @param key   name of header
     * @param value value
     * @return this object
     */
    public RequestHeaders addHeader(String key, String value) {
        // An empty key is ignored, and a null or empty value is stored as an empty string.
        RequestBuilder.putParam(headers, key, value);

        return this;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }
}
