/*
 * The callbacks a task reports to: progress values through onProgress, and its outcome through
 * onResult or onCancel.
 */
package cn.m4399.operate.support;

import cn.m4399.operate.util.Result;

/**
 * Follows a background task (e.g. a {@link DownloadTask}) on the main thread: its progress, then
 * either its result or its cancellation.
 */
public interface TaskListener<T> {
    void onResult(Result<T> result);

    void onCancel();

    /**
     * @param values the task's progress; a download gives the bytes received and the total
     */
    void onProgress(long... values);
}
