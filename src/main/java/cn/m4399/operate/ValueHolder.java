/*
 * Mutable holder of one string that stays null until it is set; setValue returns this so it can be
 * chained.
 */
package cn.m4399.operate;

/**
 * The client id the one-key login is started with; it names the game to the login's server.
 */
public class ValueHolder {
    private String value;

    public ValueHolder setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }
}
