/*
 * Each constant carries a numeric code and the verb that openConnection gives to
 * HttpURLConnection. openConnection takes the full url, headers, content type and body from a
 * RequestBuilder and sets fixed timeouts. For POST it form-encodes the body with encodeForm, which
 * reuses buildUrl's query encoding. Reading the response and disconnecting are left to the caller.
 */
package cn.m4399.operate.support.network;

import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The HTTP methods the SDK sends; each code is Volley's Request.Method code.
 */
public enum HttpMethod {
    GET(0, "GET"),
    POST(1, "POST"),
    HEAD(4, "HEAD");

    /**
     * Returned by code() only; label is what reaches the connection.
     */
    private final int code;
    final String label;

    HttpMethod(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int code() {
        return code;
    }

    /**
     * @return the url with the params appended to its query, each encoded
     */
    static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * @return the form-encoded body, e.g. "a=1&b=x%20y"
     */
    static String encodeForm(Map<String, String> body) {
        // buildUrl on an empty url yields a leading "?" before the pairs, and substring(1) removes
        // it.
        return body == null || body.isEmpty() ? "" : buildUrl("", body).substring(1);
    }

    /**
     * Opens a connection set up for the request: method, headers, timeouts and, for POST, the
     * written body. GET and HEAD connections are not connected yet, so the caller can still change
     * them.
     */
    public HttpURLConnection openConnection(RequestBuilder req) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(req.getFullUrl()).openConnection();
        connection.setRequestMethod(label);
        // Connecting and reading each give up after 15 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        // Headers must be set before getOutputStream, which connects the request.
        for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            byte[] body = encodeForm(req.getBody()).getBytes("UTF-8");
            connection.setDoOutput(true);
            // Set after the request's own headers, so it overrides a Content-Type among them.
            connection.setRequestProperty("Content-Type", req.getContentType());
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing in finally releases the stream even when the write throws; the
                // connection itself is still returned open to the caller.
                out.close();
            }
        }
        return connection;
    }

    public HttpURLConnection open(RequestBuilder req) throws Exception {
        return openConnection(req);
    }
}
