/*
 * A one-method callback that gets an asynchronous job's Result.
 */
package cn.m4399.operate.util;

/**
 * Receives the outcome of an asynchronous job.
 */
public interface Callback<T> {
    void onResult(Result<T> result);
}
