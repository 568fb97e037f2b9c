/*
 * Handle for a task that callers start and may later cancel.
 */
package cn.m4399.operate;

// 可启动、可取消的任务句柄
public interface Cancellable {
    void start();

    void cancel();
}
