package cn.m4399.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequests {
    /**
     * Logs the error, then maps it by type to a failed Result with its own code and message
     * resource; anything unmatched gets the last, general one. The order of the checks matters:
     * Volley's NoConnectionError is a NetworkError and its ClientError is a ServerError, so each
     * narrower type must be tested first or it would land in the broader branch.
     */
    static Result<?> toErrorResponse(VolleyError err) {
        err.printStackTrace();

        NetworkResponse response = err.networkResponse;

        // Print log.
        if (null != response) {
            try {
                // Decoded with the charset from the Content-Type header, falling back to UTF-8;
                // any failure while decoding or logging is swallowed so the error is still mapped
                // below.
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                Logger.log("\nVolleyError: %s, \n" + "\tContent-length: %s \n" +
                                "\tNetworkTime(ms): %s \n" + "\tHeaders:%s \n"
                                + "\tBody: %s", response.statusCode, body.length(), err.getNetworkTimeMs(),
                        response.headers, body);
            } catch (Exception ignored) {
            }
        } else {
            // There is no response at all, as with a timeout or no connection, so only the elapsed
            // network time is logged.
            Logger.log("VolleyError: NetworkTime %s ms", err.getNetworkTimeMs());
        }

        if (err instanceof AuthFailureError) {
            return new Result<>(181, false,
                    ResUtils.stringId("m4399_network_error_auth_failure"));
        } else if (err instanceof ClientError) {
            return new Result<>(182, false,
                    ResUtils.stringId("m4399_network_error_client"));
        } else if (err instanceof NoConnectionError) {
            return new Result<>(184, false,
                    ResUtils.stringId("m4399_network_error_no_connection"));
        } else if (err instanceof NetworkError) {
            return new Result<>(183, false,
                    ResUtils.stringId("m4399_network_error_network"));
        } else if (err instanceof ParseError) {
            return new Result<>(185, false,
                    ResUtils.stringId("m4399_network_error_parse"));
        } else if (err instanceof ServerError) {
            return new Result<>(186, false,
                    ResUtils.stringId("m4399_network_error_server"));
        } else if (err instanceof TimeoutError) {
            return new Result<>(187, false,
                    ResUtils.stringId("m4399_network_error_timeout"));
        }

        return new Result<>(188, false, ResUtils.stringId("m4399_network_error_normal"));
    }

    /**
     * POST / GET / PUT / DELETE application/json and get response presented
     * in json.
     *
     * @param req       Request
     * @param tpl       Model class of the result.
     * @param callback  Callback.
     * @param <T>       T is {@link JsonModel}
     */
    public <T extends JsonModel> //
    void sendRequest(RequestBuilder req, Class<T> tpl, Callback<T> callback) {
        // prepare() is called before the request is created, since the request reads method and
        // url from the builder in its constructor and headers and params later.
        req.prepare();
        NetworkManager.requestQueue.add(new JsonModelRequest<>(req, tpl, callback));
    }

    /**
     * Sends a request and parses the json body into a {@link Result} of the model class.
     *
     * @param <T> T is {@link JsonModel}
     */
    private static class JsonModelRequest<T extends JsonModel> extends Request<JSONObject> {
        final RequestBuilder requestInfo;
        final Class<T> modelClass;
        final Callback<T> callback;

        /**
         * Status code saved by parseNetworkResponse on the worker thread and read by
         * deliverResponse, which Volley calls afterwards, to build the Result.
         */
        int responseCode;

        JsonModelRequest(final RequestBuilder req, Class<T> modelClass,
                         final Callback<T> callback) {
            super(req.method(), req.url(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    // With a null callback the error is neither mapped nor logged.
                    if (null != callback) {
                        callback.onResult(new Result<>(NetworkRequests.toErrorResponse(err)));
                    }
                }
            });

            requestInfo = req;
            this.modelClass = modelClass;
            this.callback = callback;
            setRetryPolicy(NetworkManager.retryPolicy);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String body;
                // Method 4 (HEAD) has no body
                if (requestInfo.method() == 4) {
                    // Volley's method code 4 is HEAD, which has no body, so a JSON object with
                    // the HTTP status as its code stands in for it: a reachable page answers 200.
                    body = "{\"code\":" + response.statusCode + "}";
                } else {
                    // Decode with the charset given in the headers
                    body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                }

                Logger.log("\nResponse: %s, \n" + "\tContent-length: %s \n"
                                + "\tHeaders:%s \n" + "\tBody: %s",
                        response.statusCode, body.length(), response.headers, body);

                responseCode = response.statusCode;
                // A body that is not JSON, such as an HTML error page, throws JSONException here
                // and becomes a ParseError, which reaches the error listener and is mapped to the
                // parse-error Result.
                return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException uee) {
                return Response.error(new ParseError(uee));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            if (null != callback) {
                Result<T> result = HttpResponse.parseResult(responseCode, response,
                        modelClass);

                callback.onResult(result);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // A fresh HashMap is returned on each call, so Volley's use of it can't change the
            // builder's own headers.
            return new HashMap<>(requestInfo.headers());
        }

        @Override
        protected Map<String, String> getParams() {
            return requestInfo.params();
        }
    }
}
