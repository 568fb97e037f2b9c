/*
 * Holds the outcome of one HTTP call, made up of the internal status code, HTTP status, headers
 * and raw body, and turns the body into text, JSON and typed Result objects. HttpExecutor fills it
 * through the package-private chained setters. Callers then read getBodyString, getJson or
 * parseAs. The body is decoded with the charset named in the Content-Type header, and the text is
 * cached once decode has run. getJson answers only after the JSON flag is set, and parseAs feeds
 * its JSON into parseResult.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.Instantiator;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    /**
     * Maps the internal error codes used by HttpExecutor to string resource ids; 188, which
     * parseResult uses, has no entry here.
     */
    public static final ChainedMap<Integer, Integer> errorMessages = new ChainedMap<Integer, Integer>()
            .with(181, ResUtils.stringId("m4399_network_error_auth_failure"))
            .with(182, ResUtils.stringId("m4399_network_error_client"))
            .with(184, ResUtils.stringId("m4399_network_error_no_connection"))
            .with(183, ResUtils.stringId("m4399_network_error_network"))
            .with(185, ResUtils.stringId("m4399_network_error_parse"))
            .with(186, ResUtils.stringId("m4399_network_error_server"))
            .with(187, ResUtils.stringId("m4399_network_error_timeout"));

    private int statusCode;
    private Map<String, String> headers;
    private long contentLength;
    private byte[] body;
    // HTTP status code
    private int httpStatusCode;
    private boolean jsonResponse = false;
    private boolean success;
    private String decoded;

    /**
     * Starting with an empty body keeps body.length in logResponse from failing when no body was
     * ever set.
     */
    public HttpResponse() {
        contentLength = 0;
        body = new byte[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends JsonModel> Result<T>
    parseResult(int status, JSONObject json, Class<T> modelClazz) {
        Class<T> clazz = modelClazz;
        T model = Instantiator.newInstance(clazz);
        // A missing model or an unparsable body gives code 188 with the parse-error message.
        if (model == null || json == null) {
            return new Result<>(
                    188, false, ResUtils.stringId("m4399_network_error_parse")
            );
        } else if (!model.isSuccess(status, json)) {
            String message = json.optString("message", ResUtils.getString(ResUtils.stringId("m4399_network_error_normal")));
            // JSONObject.isNull is true both for a missing key and for an explicit null, so either
            // case falls back to 188; otherwise optInt gives the server's code.
            int code = json.isNull("code") ? 188 : json.optInt("code");

            return new Result<T>(code, false, message);
        } else {

            // The "result" object, or else the whole JSON
            JSONObject result = json.optJSONObject("result");
            model.parse(result == null ? json : result);

            String message = json.optString("message", "success");
            // optInt returns 0 when code is absent.
            int code = json.optInt("code");

            return new Result<>(code, true, message, model);
        }
    }

    private String getContentType() {
        if (headers != null) {
            // The HashMap lookup is case-sensitive, so only a header stored exactly as
            // Content-Type is found.
            String type = headers.get("Content-Type");
            return TextUtils.isEmpty(type) ? "" : type;
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    public <T extends JsonModel> Result<T> parseAs(Class<T> clazz) {
        return parseResult(httpStatusCode, getJson(), clazz);
    }

    HttpResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    HttpResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    HttpResponse setJsonResponse(boolean jsonResponse) {
        this.jsonResponse = jsonResponse;
        return this;
    }

    HttpResponse setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    String getCharset() {
        String contentType = getContentType();
        if (contentType == null || TextUtils.isEmpty(contentType)) {
            return "UTF-8";
        }

        // For "text/html; charset=GBK" the split gives the media type and then " charset=GBK". The
        // loop starts at 1 to skip the media type, trims, splits on = and returns "GBK". The name
        // match is case-sensitive, and a type with no charset parameter falls back to UTF-8.
        String[] params = contentType.split(";", 0);
        for (int i = 1; i < params.length; i++) {
            String[] pair = params[i].trim().split("=", 0);
            if (pair.length == 2 && pair[0].equals("charset")) {
                return pair[1];
            }
        }

        return "UTF-8";
    }

    HttpResponse code(int httpStatusCode) {
        return setHttpStatusCode(httpStatusCode);
    }

    HttpResponse success(boolean success) {
        this.success = success;
        return this;
    }

    HttpResponse headers(Map<String, String> headers) {
        return setHeaders(headers);
    }

    HttpResponse body(byte[] body, int contentLength) {
        return setBody(body, contentLength);
    }

    /**
     * Decodes the body as text once, so later reads of it do no decoding.
     */
    void decode() {
        decoded = getBodyString();
        jsonResponse = true;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    HttpResponse setHttpStatusCode(int statusCode) {
        this.httpStatusCode = statusCode;
        return this;
    }

    public String getBodyString() {
        if (decoded != null) {
            return decoded;
        }
        String ret = null;
        try {
            // An encoding name the platform does not know makes this return null after printing
            // the stack trace.
            ret = body == null ? null : new String(body, getCharset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final byte[] getBody() {
        return body;
    }

    public JSONObject getJson() {
        // Without the JSON flag, or when the text is null or is not a JSON object, the result is
        // null.
        if (isJsonResponse()) {
            try {
                String bodyString = getBodyString();
                if (bodyString == null) {
                    return null;
                }
                return new JSONObject(bodyString);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    public void logResponse() {
        // Image responses are logged without the body so binary data is not turned into text.
        if (getContentType().contains("image")) {
            Logger.log("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    statusCode, contentLength, body.length, headers);
        } else {
            Logger.log("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    statusCode, contentLength, body.length, headers, getBodyString());
        }
    }

    boolean isJsonResponse() {
        return jsonResponse;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }
}
