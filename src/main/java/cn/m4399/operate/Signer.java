package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Digests the provided content.
 */
public abstract class Signer {

    /**
     * @return the lower-case hash of the transformed message.
     */
    public String digest(String message) {
        // The hash is lower-cased, so subclasses only control what is hashed.
        return Crypto.digest(transform(message)).toLowerCase();
    }

    /**
     * Prepares the message before it is hashed.
     */
    protected abstract String transform(String message);

    public abstract String getType();

    public abstract JSONObject toJson();
}
