/* Stand-in for the Unicom one-key login SDK (com.unicom.xiaowo.account.shield.*): the listener of its pre-login. */
package com.unicom.xiaowo.account.shield;

public interface ResultListener {
    /**
     * @param result the answer as JSON: resultCode, resultMsg, traceId, operatorType and, on
     *               success, resultData {accessCode, mobile, expires, msgId}
     */
    void onResult(String result);
}
