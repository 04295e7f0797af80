package xyz.lanlevio.merchant.api.port;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Port for validating signed Nostr events before persisting them.
 */
public interface SignedEventValidationPort {

    /**
     * Returns nothing, so a rejected event can only surface as an exception; expectedKind and
     * expectedDTag are what the event is checked against.
     */
    void validate(String authenticatedPubkey, String eventId, String eventPubkey, long createdAt, int kind,
                  List<List<String>> tags, String content, String signature, JsonNode payload,
                  int expectedKind, String expectedDTag);

    class SignedEventValidationException extends RuntimeException {

        /**
         * A code kept apart from the message so callers can branch on it.
         */
        private final String code;

        public SignedEventValidationException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
