/*
 * Owns the one Volley request queue shared by the package, and applies a common retry policy and
 * tag to each request sent through enqueue; init must run before enqueue.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkManager {
    static RequestQueue requestQueue;
    /**
     * A 15-second socket timeout, zero retries and a backoff multiplier of 1, so a failed request
     * is not resent.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1f);

    public static void installDefaultSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        // Null trust managers select the platform's defaults, so server certificates are verified.
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public static void init(Context context) {
        if (requestQueue == null) {
            // Later calls keep the first queue but still reinstall the SSL context.
            requestQueue = Volley.newRequestQueue(context, new HurlStack());
        }

        try {
            installDefaultSslContext();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void enqueue(Request<?> r) {
        // Tagging by class name lets all pending requests of one type be cancelled together with
        // cancelAll(tag).
        r.setTag(r.getClass().getName());
        r.setRetryPolicy(retryPolicy);
        requestQueue.add(r);
    }
}
