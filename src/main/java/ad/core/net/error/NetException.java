package ad.core.net.error;

/**
 * A request that got no usable answer: the HTTP status when the server answered, else -1.
 */
public class NetException extends Exception {
    private final int code;

    public NetException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
