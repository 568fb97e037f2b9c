/*
 * Sends a request through the shared Volley queue and hands the raw HttpResponse back instead of
 * mapping it into a model. sendRequest prepares the builder and queues a ResultRequest. On the
 * worker thread the status, headers and body are copied into an HttpResponse and decoded; on
 * delivery it is wrapped as SUCCESS or FAILURE. Volley errors are mapped by
 * NetworkRequests.toErrorResponse.
 */
package cn.m4399.operate.support.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests whose raw response goes back as an HttpResponse without mapping it into a model.
 */
public class ResultRequests {
    public void sendRequest(RequestBuilder req, final Callback<HttpResponse> callback) {
        req.prepare();
        NetworkManager.requestQueue.add(new ResultRequest(req, callback));
    }

    /**
     * Sends a request and delivers the raw {@link HttpResponse}.
     **/
    private static class ResultRequest extends Request<HttpResponse> {

        final RequestBuilder requestInfo;
        final Callback<HttpResponse> callback;

        ResultRequest(final RequestBuilder req, final Callback<HttpResponse> callback) {
            super(req.method(), req.url(), new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError err) {
                    // The callback is used here without a null check, so callers must pass one.
                    callback.onResult(new Result<>(NetworkRequests.toErrorResponse(err)));
                }
            });

            requestInfo = req;
            this.callback = callback;
            setRetryPolicy(NetworkManager.retryPolicy);
        }

        @Override
        protected Response<HttpResponse> parseNetworkResponse(NetworkResponse response) {
            HttpResponse result = new HttpResponse();
            // Only status 200 counts as success, so a 204 that reaches here, for example, is
            // delivered as FAILURE.
            result.code(response.statusCode)
                    .success(response.statusCode == HttpURLConnection.HTTP_OK)
                    .headers(response.headers)
                    .body(response.data, response.data.length);
            // decode() runs after the body is set and still on the worker thread, so the delivered
            // response is already decoded.
            result.decode();
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected synchronized void deliverResponse(HttpResponse response) {
            // A non-200 response is still delivered with its HttpResponse as FAILURE, so the caller
            // can read the code and the body.
            Result<HttpResponse> result = response.isSuccess() ? //
                    new Result<>(Result.SUCCESS, response)
                    : new Result<>(Result.FAILURE, response);

            callback.onResult(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<>(requestInfo.headers());
        }

        @Override
        protected Map<String, String> getParams() {
            return requestInfo.params();
        }
    }
}
