// Stand-in for the shared Nostr commons library, which no registry serves.
package xyz.lanlevio.commons.nostr.relay;

public class RelayListValidationException extends RuntimeException {

    private final String code;

    public RelayListValidationException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
