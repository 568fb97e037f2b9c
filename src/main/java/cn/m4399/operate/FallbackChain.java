/*
 * Passes one result along an ordered list of callbacks. Each callback receives the result and the
 * chain, and the chain moves on only when the callback calls the chain's onResult, which runs the
 * next callback. A callback that does not call it ends the chain, and calls after the last
 * callback do nothing.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.util.Result;

/**
 * Chain of handlers; each handler may pass the result on to the next one.
 *
 * @param <T> The result data type.
 */
public class FallbackChain<T> implements ResultListener2<T> {
    private final List<ResultCallback5<T>> callbacks;
    private int index;

    public FallbackChain(List<ResultCallback5<T>> callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public synchronized void onResult(Result<T> result) {
        if (callbacks.size() > index) {
            callbacks.get(index++).onResult(result, this);
        }
    }

    /**
     * Start-point, invoking the next chain execution manually, and the input data.
     *
     * @param result The input data for the following chains execution.
     */
    public synchronized void start(Result<T> result) {
        // Resetting index lets the same chain run again from the first callback.
        index = 0;
        onResult(result);
    }

    public static class Builder<T> {
        private final List<ResultCallback5<T>> callbacks = new ArrayList<>();

        public Builder<T> add(ResultCallback5<T> callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * Builds the chain from the added handlers.
         *
         * @return The chained instance.
         */
        public FallbackChain<T> build() {
            // Copies the list, so later add calls do not change a chain that is already built.
            return new FallbackChain<>(new ArrayList<>(callbacks));
        }
    }
}
