/*
 * A checked exception that carries the readable message NetClient picked, with the Volley error
 * kept as its cause.
 */
package ad.core.net.error;

/**
 * A request that got no usable answer: an error status from the server, or no answer at all.
 */
public class NetException extends Exception {

    public NetException(String message, Throwable cause) {
        super(message, cause);
    }
}
