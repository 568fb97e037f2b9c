/*
 * Chainable value object for a payment outcome. Only code is final, and the setters return this,
 * so a result can be built in one expression.
 */
package cn.m4399.operate.recharge.result;

/**
 * How a payment ended, as the game is told: a code (0 paid; 1 cancelled; other codes failures), a
 * message for the player, and the result code the recharge screen closes with.
 */
public class PayResult {
    public final int code;
    public String message;
    /**
     * Stays 0 until setResultCode is called.
     */
    private int resultCode;

    public PayResult(int code) {
        this.code = code;
    }

    public PayResult setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * @param resultCode the activity result the recharge screen closes with
     */
    public PayResult setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    /**
     * @return true only for code 0, a payment that went through
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        // Prints all three fields; a message that was never set prints as null.
        return "PayResult{code=" + code + ", message='" + message + "', resultCode=" + resultCode + '}';
    }
}
