/*
 * Gives empty defaults for the result, progress and cancel callbacks, so an instance that
 * overrides nothing ignores every event.
 */
package cn.m4399.operate;

/**
 * Result callback; subclasses override the calls they need, the others do nothing.
 *
 * @param <Data> The result data type.
 */
public class ResultCallback3<Data> {

    public void onResult(int result, String msg, Data data) {
    }

    /**
     * Progress callback.
     *
     * @param values Progress value.
     */
    public void onProgress(long... values) {

    }

    public void onCancel() {
    }
}
