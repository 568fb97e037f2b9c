/*
 * Callback for a finished flow, taking an int code and a player-facing message.
 */
package cn.m4399.operate;

/**
 * Receives the outcome of a flow as a code and a message for the player.
 */
public interface ResultCallback {
    void onResult(int code, String message);
}
