/*
 * Carries a job's outcome as a fixed code, a success flag, a message and optional typed data.
 * Shared constants give the standard outcomes, several under two names that refer to the same
 * object. The copy constructors reuse a standard outcome's code, flag and message while attaching
 * new data. Cancellation is code 2 with a false flag, which isFailed and isCancelled tell apart; a
 * code 2 result marked successful counts as neither.
 */
package cn.m4399.operate.util;

/**
 * Outcome of a job: a code, whether it succeeded, a message for the user and optional data.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Result<T> {
    // The constants are raw-typed, so one instance can be assigned to a Result of any T, with null
    // data. An alias is the same object, so OK == SUCCESS and FAILED == FAILURE.
    public static final Result SUCCESS = new Result(0, true, "success");
    public static final Result OK = SUCCESS;
    public static final Result CODE_SUCCESS = SUCCESS;
    public static final Result FAILURE = new Result(1, false, "failure");
    public static final Result FAILED = FAILURE;
    public static final Result CANCELED = new Result(2, false, "canceled");
    public static final Result CANCELLED = CANCELED;
    // SHARED reports success under its own code 3. A caller that tests only isSuccess cannot tell
    // it from SUCCESS and must compare codes.
    public static final Result SHARED = new Result(3, true, "shared");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public Result(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Result(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    // The message is resolved here through ResUtils, so construction needs a set application
    // context and a valid id.
    public Result(int code, boolean success, int messageRes) {
        this(code, success, ResUtils.getString(messageRes), null);
    }

    public Result(Result<?> other) {
        this(other, null);
    }

    // Copies only the code, flag and message; other's data is replaced. For example, new
    // Result<>(SUCCESS, list) gives code 0, true, "success" and list. A null other throws
    // NullPointerException.
    public Result(Result<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean success() {
        return isSuccess();
    }

    /**
     * @return true when the job failed: it neither succeeded nor was cancelled
     */
    public boolean isFailed() {
        // FAILURE (1, false) gives true, CANCELED (2, false) gives false and SHARED (3, true)
        // gives false.
        return !success && code != CANCELED.code;
    }

    public String message() {
        return message;
    }

    public String getMessage() {
        return message;
    }

    public T data() {
        return data;
    }

    public T getData() {
        return data;
    }

    public T getValue() {
        return data;
    }

    public T getPayload() {
        return data;
    }

    /**
     * The job was called off before it finished ({@link #CANCELED}'s code).
     */
    public boolean isCancelled() {
        return !success && code == CANCELED.code;
    }

    /**
     * The job failed, other than by being called off.
     */
    public boolean isError() {
        return isFailed();
    }

    /**
     * Codes 181 to 188 are the network layer's failures.
     */
    public boolean isNetworkError() {
        // Tests only the code, not the flag.
        return code >= 181 && code <= 188;
    }

    /**
     * Code 184: the device has no connection.
     */
    public boolean isNoNetwork() {
        return code == 184;
    }

    @Override
    public String toString() {
        // Data goes through its own toString, or prints as null.
        return "Result{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
