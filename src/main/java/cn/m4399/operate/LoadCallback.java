/*
 * Callback that receives an event id, a message and an AccountJson.
 */
package cn.m4399.operate;

public interface LoadCallback {
    void onEvent(long eventId, String message, AccountJson account);
}
