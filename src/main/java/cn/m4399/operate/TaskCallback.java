/*
 * Listener for a task's start, progress, failure and successful result.
 */
package cn.m4399.operate;

public interface TaskCallback<T> {
    void onStart();

    void onProgress(float progress);

    void onError(Throwable e);

    void onSuccess(T startFile);
}
