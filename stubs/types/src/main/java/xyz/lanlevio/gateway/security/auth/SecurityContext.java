// Stand-in for the gateway's security context: a plain holder of the pubkey that the edge forwarded.
package xyz.lanlevio.gateway.security.auth;

import java.util.Optional;

public final class SecurityContext {

    private static final ThreadLocal<String> CURRENT_PUBKEY = new ThreadLocal<>();

    private SecurityContext() {}

    public static Optional<String> getCurrentNostrPubkey() {
        return Optional.ofNullable(CURRENT_PUBKEY.get()).filter(pubkey -> !pubkey.isBlank());
    }

    public static void setCurrentNostrPubkey(String pubkey) {
        if (pubkey == null) {
            CURRENT_PUBKEY.remove();
        } else {
            CURRENT_PUBKEY.set(pubkey);
        }
    }
}
