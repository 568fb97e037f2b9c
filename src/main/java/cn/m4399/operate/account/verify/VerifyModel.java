/*
 * Holds the verification part of a login answer, filled by parse from the answer's JSON object and
 * its message; the fields are package-visible for the verify code.
 */
package cn.m4399.operate.account.verify;

import org.json.JSONObject;

/**
 * The verification a login answer asks for (codes 101, 103 and 104). The type picks the dialog:
 * 2 the slider captcha, 3 the click captcha, 4 the slider captcha of a session, 5 no verification
 * but a notice that ends the game, and any other the SMS check. For the captchas the token is the
 * captcha's address.
 */
public class VerifyModel {
    int type;
    String token;
    String sessionId;
    /**
     * The notice of type 5: its title, its button and the button's action ("kill_process" or
     * "exit_popup").
     */
    String title;
    String buttonText;
    String action;
    /**
     * The answer's message, reported to the caller when the verification can't be passed.
     */
    String payload;

    public void parse(JSONObject json, String message) {
        // optInt and optString give 0 and an empty string for missing keys, so a missing type
        // reads as 0, which is none of the numbered types.
        type = json.optInt("type");
        token = json.optString("token");
        sessionId = json.optString("session_id");
        JSONObject config = json.optJSONObject("config");
        // Without config the notice fields are not touched: on a fresh model they stay null, and a
        // model parsed twice keeps the earlier values.
        if (config != null) {
            title = config.optString("title");
            JSONObject button = config.optJSONObject("btn_ok");
            if (button != null) {
                buttonText = button.optString("name");
                action = button.optString("func");
            }
        }
        payload = message;
    }

    @Override
    public String toString() {
        // Leaves out the notice fields and the payload.
        return "VerifyModel{type=" + type + ", token='" + token + "', sessionId='" + sessionId + "'}";
    }
}
