package xyz.lanlevio.merchant.api.port;

/**
 * Thrown when the Bottin identity service is not available.
 */
public class BottinUnavailableException extends RuntimeException {

    /**
     * Unchecked, so port methods can throw it without declaring it.
     */
    public BottinUnavailableException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause so its stack trace survives.
     */
    public BottinUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
