/*
 * Buffers report URLs in arrival order until open, then sends them all and sends every later URL
 * at once. add and open share one lock, so a URL added during open is neither lost nor sent ahead
 * of the pending ones.
 */
package ad.sdk.report;

import java.util.ArrayList;
import java.util.List;

import ad.core.net.NetClient;
import ad.core.net.RequestCallback;
import ad.core.net.error.NetException;
import ad.util.Log2;

/**
 * Report requests, held until the home config has loaded ({@link #open}) and sent from then on.
 */
class ReportQueue {
    private final List<String> pending = new ArrayList<>();
    private boolean open;

    synchronized void add(String url) {
        if (open) {
            send(url);
        } else {
            pending.add(url);
        }
    }

    synchronized void open() {
        open = true;
        for (String url : pending) {
            send(url);
        }
        pending.clear();
    }

    private static void send(final String url) {
        NetClient.getInstance().get(url, new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log2.info("report", "sent " + url);
            }

            @Override
            public void onError(NetException error) {
                // A failed report is only logged; it is not retried or put back.
                Log2.warn("report", "failed " + url + ": " + error.getMessage());
            }
        });
    }
}
