package cn.m4399.operate;

import cn.m4399.operate.util.Callback;

/**
 * An asynchronous task that reports its result through a callback.
 */
public interface Task<T> {
    /**
     * Must report the result through callback exactly once.
     */
    void execute(Callback<T> callback);
}
