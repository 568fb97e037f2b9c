package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RequestBuilder {
    final HttpMethod method;
    final RequestHeaders requestHeaders;
    Map<String, String> params;
    String url;
    Map<String, String> body;

    private RequestBuilder(HttpMethod method) {
        this.method = method;
        this.requestHeaders = RequestHeaders.createDefault();
    }

    /**
     * Builds a JSON-like string used only for logging; values are not escaped.
     */
    private static String toJsonBody(RequestBuilder request) {
        if (request.body == null) {
            return "{}";
        }
        Set<Map.Entry<String, String>> entries = request.body.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        if (!iterator.hasNext()) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        // The first entry is prefixed with '{', every later one with ' ', and commas come after
        // each entry except the last.
        for (char separate = '{'; ; separate = ' ') {
            sb.append(separate);

            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            // Empty values become "", digit-only values stay bare, e.g. {"a":"x", "n":12}.
            if (TextUtils.isEmpty(value)) {
                value = "\"\"";
            } else if (!TextUtils.isDigitsOnly(value)) {
                value = "\"" + value + "\"";
            }
            sb.append('\"').append(entry.getKey()).append('\"')
                    .append(':').append(value);
            if (!iterator.hasNext()) {
                return sb.append('}').toString();
            }

            sb.append(',');
        }
    }

    public static RequestBuilder newGet() {
        return new RequestBuilder(HttpMethod.GET);
    }

    public static RequestBuilder newHead() {
        return new RequestBuilder(HttpMethod.HEAD);
    }

    public static RequestBuilder newPost() {
        return new RequestBuilder(HttpMethod.POST);
    }

    public <T extends JsonModel> Result<T> executeFor(Class<T> modelClazz) {
        return new HttpExecutor().execute(this).parseAs(modelClazz);
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Put a parameter to request.
     *
     * @param key   name of the parameter
     * @param value value of the parameter
     * @return this object
     */
    public RequestBuilder addBodyParam(String key, String value) {
        // An empty key or null value is dropped here, before putParam.
        if (!TextUtils.isEmpty(key) && value != null) {
            body = putParam(body, key, value);
        }

        return this;
    }

    /**
     * Add parameters to request with a Map object
     *
     * @param params parameters a map object
     * @return this object
     */
    public RequestBuilder addBodyParams(Map<String, String> params) {
        // On duplicate keys the new map's values replace existing ones.
        body = mergeParams(body, params);

        return this;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public void enqueueCallback(Callback<HttpResponse> c) {
        new ResultRequests().sendRequest(this, c);
    }

    public <T extends JsonModel> void enqueueTyped(Class<T> clazz, Callback<T> c) {
        new NetworkRequests().sendRequest(this, clazz, c);
    }

    /**
     * Form content type is always returned; nothing here sends JSON bodies.
     */
    String getContentType() {
        // Does not support json content currently.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * Put a parameter to request.
     *
     * @param key   name of the parameter
     * @param value value of the parameter
     * @return this object
     */
    public RequestBuilder addParam(String key, String value) {
        // Unlike addBodyParam, a null value is kept and stored as "".
        this.params = putParam(this.params, key, value);

        return this;
    }

    /**
     * Add parameters to request with a Map object
     *
     * @param params parameters a map object
     * @return this object
     */
    public RequestBuilder addParams(Map<String, String> params) {
        this.params = mergeParams(this.params, params);

        return this;
    }

    public HttpResponse execute() {
        return new HttpExecutor().execute(this);
    }

    /**
     * Put a custom parameter to a HashMap.
     *
     * @param params Using HashMap to save
     * @param key    name of the parameter
     * @param value  value of the parameter
     */
    static Map<String, String> putParam(Map<String, String> params, String key, String value) {
        // A new map is created only when the given one is null; otherwise the caller's map is
        // changed in place.
        Map<String, String> destParams = params;
        if (destParams == null) {
            destParams = new HashMap<>();
        }
        if (!TextUtils.isEmpty(key)) {
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            destParams.put(key, value);
        }

        return destParams;
    }

    /**
     * Merge new parameters to a HashMap.
     *
     * @param params    Using HashMap to save
     * @param newParams Extra to be merged
     */
    static Map<String, String> mergeParams(Map<String, String> params,
                                           Map<String, String> newParams) {
        Map<String, String> destParams = params;
        if (destParams == null) {
            destParams = new HashMap<>();
        }

        if (newParams != null) {
            destParams.putAll(newParams);
        }

        return destParams;
    }

    public Map<String, String> getHeaders() {
        return requestHeaders.getHeaders();
    }

    public int getMethodCode() {
        return method.code();
    }

    public void logRequest() {
        HashMap<String, String> headers = requestHeaders.getHeaders();

        // Only POST requests log a body.
        if (method.equals(HttpMethod.POST)) {
            Logger.log("\n%s %s\n \tHeaders:%s\n \tBody: %s",
                    method.label, getFullUrl(), headers, toJsonBody(this));
        } else {
            Logger.log("\n%s %s\n \tHeaders:%s",
                    method.label, getFullUrl(), headers);
        }
    }

    public String getFullUrl() {
        return HttpMethod.buildUrl(url, params);
    }

    /**
     * Called right before the request is handed to Volley.
     */
    void prepare() {
        logRequest();
    }

    int method() {
        return getMethodCode();
    }

    String url() {
        return getFullUrl();
    }

    Map<String, String> headers() {
        return getHeaders();
    }

    Map<String, String> params() {
        return getBody();
    }

    public RequestBuilder url(String url) {
        return setUrl(url);
    }

    public RequestBuilder param(String key, String value) {
        return addParam(key, value);
    }

    public RequestBuilder addQueryParam(String key, String value) {
        return addParam(key, value);
    }

    public <T extends JsonModel> void fetch(Class<T> clazz, Callback<T> c) {
        enqueueTyped(clazz, c);
    }

    public void execute(Callback<HttpResponse> c) {
        enqueueCallback(c);
    }

    public void enqueue(Callback<HttpResponse> c) {
        enqueueCallback(c);
    }
}
