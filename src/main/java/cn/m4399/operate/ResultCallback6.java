/*
 * Callback that receives a flavor string, an order number and a JSON result together.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface ResultCallback6 {
    void onResult(String flavor, String orderNo, JSONObject result);
}
