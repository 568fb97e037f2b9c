/*
 * Holds the agreement dialog's texts and both buttons' labels and actions, read from a JSON
 * response. A response counts as valid only when its code is 200 and its result field is
 * non-empty.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONObject;

class AgreementData implements JsonModel {

    String title;
    String tips;
    String okFunc;
    String content;
    String readText;
    String cancelName;
    String okName;
    String cancelFunc;

    @Override
    public boolean isSuccess(int accumulative, JSONObject result) {
        return new JsonChecker()
                .requireValue(200, "code")
                .requireNonEmpty("result")
                .check(result);
    }

    @Override
    public void parse(JSONObject result) {
        title = result.optString("title");
        content = result.optString("content");
        tips = result.optString("tips");
        readText = result.optString("read");

        // A missing btn_ok or btn_cancel object leaves both its name and func null, while an
        // object that lacks one of the keys yields an empty string from optString.
        JSONObject ok = result.optJSONObject("btn_ok");
        okName = ok == null ? null : ok.optString("name");
        okFunc = ok == null ? null : ok.optString("func");

        JSONObject cancel = result.optJSONObject("btn_cancel");
        cancelName = cancel == null ? null : cancel.optString("name");
        cancelFunc = cancel == null ? null : cancel.optString("func");
    }
}
