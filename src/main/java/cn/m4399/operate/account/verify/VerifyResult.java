/*
 * Collects a passed verification's values as a chained map of strings and serializes them to JSON
 * for the request.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.util.ChainedMap;

import org.json.JSONObject;

/**
 * What a passed verification gives back: its values by name (the SMS check's phone and code, a
 * captcha's token and id), each with its "type". The login request that asked for the
 * verification sends them again as its "captcha" parameter.
 */
public class VerifyResult extends ChainedMap<String, String> {

    @Override
    public VerifyResult with(String key, String value) {
        super.with(key, value);
        return this;
    }

    /**
     * @return the values as a JSON object, e.g. {"phone":"…","sms_code":"…","type":"1"}
     */
    public String getCaptcha() {
        // The JSONObject is built from a copy of the entries, so removing message below leaves
        // this map unchanged.
        JSONObject captcha = new JSONObject(this);
        // the check's message is for the user (SmsVerifyDialog shows it), not part of the captcha
        captcha.remove("message");
        return captcha.toString();
    }
}
