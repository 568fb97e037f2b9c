/*
 * Builds the body of an authorization request: toJson packs version, payload, user id and function
 * type into one object, with the user id and function type set through setters before serializing.
 * getType reports the product type to the Signer base, and transform returns null for any response
 * text.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthzRequest extends Signer {
    private final String productType;
    private final String version;

    /**
     * Stays null until setUserCapaid is called; org.json's put with a null value removes the key,
     * so toJson then omits it.
     */
    private String userCapaid;
    private String funcType = "authz";
    private final String payload;


    public AuthzRequest(String productType, String version, String payload) {
        this.productType = productType;
        this.version = version;
        this.payload = payload;
    }

    @Override
    public String getType() {
        return productType;
    }

    @Override
    protected String transform(String responseText) {
        return null;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("ver", version);
            json.put("data", payload);
            json.put("userCapaid", userCapaid);
            json.put("funcType", funcType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public void setUserCapaid(String userCapaid) {
        this.userCapaid = userCapaid;
    }
}
