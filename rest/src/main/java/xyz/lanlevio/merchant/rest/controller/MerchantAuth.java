package xyz.lanlevio.merchant.rest.controller;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Resolves the authenticated caller's Nostr pubkey from the security context.
 */
final class MerchantAuth {

    /**
     * Static helper only; never instantiated.
     */
    private MerchantAuth() {}

    /**
     * Returns the authenticated caller's pubkey, or throws 401 if absent. Used by the
     * merchant-scoped endpoints to ensure the caller is identified.
     *
     * @return the caller's Nostr pubkey
     * @throws ResponseStatusException 401 UNAUTHORIZED when no NIP-98 identity is present
     */
    static String requirePubkey() {
        // An empty context becomes a 401 rather than a null return, so callers can use the result
        // without a null check.
        return SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                        "NIP-98 authentication required"));
    }
}
