/*
 * Called by the retry buttons of FailureDialog and RetryDialog.
 */
package cn.m4399.operate.flow.dialog;

public interface RetryListener {
    void onRetry();
}
