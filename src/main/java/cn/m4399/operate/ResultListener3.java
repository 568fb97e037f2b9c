/*
 * Single-method listener for the steps of the one-key login, taking a long code and a message.
 */
package cn.m4399.operate;

/**
 * Receives the outcome of a step of the one-key login: 0 when it went through, otherwise the
 * carrier's or the login's own error code, with a message for the user.
 */
public interface ResultListener3 {
    void onResult(long code, String message);
}
