package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A model parsed from a JSON answer. Implementations keep a public no-argument constructor.
 */
public interface JsonModel {
    /**
     * @param httpStatus the HTTP status of the answer
     * @param json       the whole answer
     * @return whether the answer is a success that {@link #parse} can read
     */
    boolean isSuccess(int httpStatus, JSONObject json);

    /**
     * @param json the answer's "result" object, or the whole answer when it has none
     */
    void parse(JSONObject json);
}
