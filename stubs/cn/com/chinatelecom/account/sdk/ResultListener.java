/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*): receives the
 * SDK's answers, each a JSON text {result, msg, reqId, data}.
 */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String result);
}
