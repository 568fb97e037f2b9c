/*
 * Wraps one lazily created Volley RequestQueue behind a process-wide singleton. init must run
 * before get, which queues a StringRequest and maps its outcome onto a RequestCallback. A success
 * passes the body through unchanged, while a failure becomes a NetException whose message is
 * chosen from the Volley error.
 */
package ad.core.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ad.core.net.error.NetException;

/**
 * The ad SDK's HTTP client, on its own Volley queue. Answers come on the UI thread.
 */
public class NetClient {
    private static final NetClient INSTANCE = new NetClient();

    private RequestQueue queue;

    public static NetClient getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the request queue once; later calls keep it.
     */
    public synchronized void init(Context context) {
        if (queue == null) {
            // The application context is kept, so the queue does not hold on to the context of
            // whichever component called init.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    /**
     * GETs the URL and hands the body to the callback; an error status or no answer comes as a
     * {@link NetException}.
     */
    public void get(String url, final RequestCallback<String> callback) {
        if (queue == null) {
            throw new IllegalStateException("NetClient.init has not been called");
        }
        queue.add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // -1 marks an error that came with no network response at all.
                int status = error.networkResponse == null ? -1 : error.networkResponse.statusCode;
                // The message is Volley's own message if it has one. Otherwise a 404 status gives
                // "HTTP 404", and with no status the error's class name is used, such as
                // "TimeoutError".
                String message = error.getMessage() != null ? error.getMessage()
                        : status > 0 ? "HTTP " + status : error.getClass().getSimpleName();
                callback.onError(new NetException(message, error));
            }
        }));
    }
}
