/*
 * Callback receiving a UI result along with its context and event.
 */
package cn.m4399.operate;

public interface ResultCallback2 {
    void onResult(UiContext context, UiEvent event, UiResult result);
}
