/*
 * Acts as one link in a chain of ResultCallback2 interceptors. When the context needs no network
 * switch, it passes straight to the next link. Otherwise, on API 21 and above, it requests a
 * network, and on the first onAvailable it binds that network to the context on a pool thread and
 * then continues the chain. Below API 21 it fails the event with a fixed code.
 */
package cn.m4399.operate;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Requests a network switch when the context asks for it, then hands over to the next interceptor.
 */
public class WifiChangeInterceptor implements ResultCallback2 {
    /**
     * Set through setNextInterceptor before onResult runs; when it is null, the chain ends here
     * and the event gets neither callback.
     */
    private ResultCallback2 nextInterceptor;

    @Override
    public void onResult(final UiContext context, final UiEvent event, final UiResult result) {
        // 满足需要切换网络的判断条件，才调用切换网络的操作
        if (!context.needSwitchNetwork()) {
            interceptNext(context, event, result);
            return;
        }

        final NetworkHelper network = NetworkHelper.getInstance(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            network.requestNetwork(new NetworkAvailableCallback(this, result, context, event));
        } else {
            CmccLogger.error("WifiChangeInterceptor", "低版本不在支持wifi切换");
            event.onFailure(Failure.fromCode(102508));
        }
    }

    public void setNextInterceptor(ResultCallback2 next) {
        this.nextInterceptor = next;
    }

    public void interceptNext(UiContext context, final UiEvent event, UiResult result) {
        // Only a set next interceptor is called, through a wrapper that passes success and failure
        // to the caller's event unchanged.
        if (nextInterceptor != null)
            nextInterceptor.onResult(context, new UiEvent() {
                @Override
                public void onSuccess(SuccessResult data) {
                    event.onSuccess(data);
                }

                @Override
                public void onFailure(Failure error) {
                    event.onFailure(error);
                }
            }, result);
    }

    static class NetworkAvailableCallback implements NetworkHelper.AvailableListener {
        final WifiChangeInterceptor interceptor;
        final UiResult result;
        final UiContext context;

        final UiEvent event;
        /**
         * Guards against repeated availability callbacks, so the chain runs only once per request.
         */
        private final AtomicBoolean invoked;

        NetworkAvailableCallback(WifiChangeInterceptor interceptor, UiResult result, UiContext context, UiEvent event) {
            this.interceptor = interceptor;
            this.result = result;
            this.context = context;
            this.event = event;
            invoked = new AtomicBoolean(false);
        }

        @Override
        public void onAvailable(Network network) {
            // 当前 {@link onAvailable} 只会调用一次
            if (invoked.getAndSet(true)) return;

            // Binding the network and continuing the chain run on TaskExecutor, not on the thread
            // that delivered onAvailable.
            TaskExecutor.execute(new BindNetworkTask(this, null, result, network));
        }

        static class BindNetworkTask extends TaskExecutor.SafeTask {
            final NetworkAvailableCallback callback;
            final Network network;

            BindNetworkTask(NetworkAvailableCallback callback, Context context, UiResult result, Network network) {
                // Uses the reporting handler, so an exception in runTask is added to the result's
                // trace and notified as an unknown error.
                super(context, result);
                this.callback = callback;
                this.network = network;
            }

            @Override
            protected void runTask() {
                // A null network fails the event with the same code used below API 21.
                if (network != null) {
                    CmccLogger.debug("WifiChangeInterceptor", "onAvailable");
                    // The network is set on the context before the next interceptor runs, so that
                    // link sees it.
                    callback.context.setNetwork(network);
                    callback.interceptor.interceptNext(callback.context, callback.event, callback.result);
                } else {
                    Failure failure = Failure.fromCode(102508);
                    callback.event.onFailure(failure);
                }

            }
        }
    }
}
