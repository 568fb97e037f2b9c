/*
 * NetClient calls onSuccess with the body, or onError with a NetException, for each request.
 */
package ad.core.net;

import ad.core.net.error.NetException;

/**
 * The answer to one request, delivered on the UI thread.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onError(NetException error);
}
