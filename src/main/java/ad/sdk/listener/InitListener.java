/*
 * AdExampleGame goes on at onSuccess and stops at onFailure with the message.
 */
package ad.sdk.listener;

/**
 * The outcome of {@link ad.sdk.AdSdk#init}, on the UI thread.
 */
public interface InitListener {
    void onSuccess();

    void onFailure(String message);
}
