/*
 * Declares identity-directory operations keyed by a name or identifier, covering availability
 * checks, lookups and registration.
 */
package xyz.lanlevio.merchant.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.merchant.api.dto.ProfileReachResponse;

/**
 * Port for Bottin identity directory operations.
 */
public interface BottinIdentityPort {

    boolean isAvailable(String name);

    Optional<ProfileReachResponse> findReach(String identifier);

    /**
     * Unlike findReach, this returns a plain String rather than an Optional.
     */
    String lookupPubkey(String name);

    void register(String name, String domain, String pubkey, List<String> relays);
}
