/*
 * A Signer whose type is the string passed to its constructor; transform always returns null and
 * toJson an empty JSON object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class DefaultProfile extends Signer {
    private final String value;

    public DefaultProfile(String val) {
        value = val;
    }

    @Override
    public String getType() {
        return value;
    }

    @Override
    protected String transform(String expr) {
        return null;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
