package xyz.lanlevio.merchant.rest.controller;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.merchant.api.dto.ProfileReachResponse;
import xyz.lanlevio.merchant.api.dto.UsernameAvailabilityResponse;
import xyz.lanlevio.merchant.api.port.BottinIdentityPort;
import xyz.lanlevio.merchant.api.port.BottinUnavailableException;

/**
 * Merchant identity endpoints.
 *
 * <p>Exposes the username availability check, which normalizes a proposed username to
 * lowercase and checks whether the NIP-05 identifier {@code username@nip05-domain} is free
 * to claim, and the lookup of the authenticated caller's reach.
 */
@RestController
@RequestMapping({"/api/v1/merchant/identity", "/api/v1/merchants/identity"})
public class MerchantIdentityController {

    private static final Logger log = LoggerFactory.getLogger(MerchantIdentityController.class);

    /** Allowed characters in merchant-assigned usernames. */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,64}$");

    private final String nip05Domain;
    private final BottinIdentityPort bottinIdentityPort;

    public MerchantIdentityController(
            BottinIdentityPort bottinIdentityPort,
            @Value("${merchant.identity.nip05-domain:identity.example}") String nip05Domain) {
        this.bottinIdentityPort = bottinIdentityPort;
        this.nip05Domain = nip05Domain;
        log.info("merchant_identity_controller created nip05_domain={}", nip05Domain);
    }

    /**
     * Returns whether the merchant username is available for NIP-05 registration.
     *
     * @param username proposed username (1–64 chars, [a-zA-Z0-9_-])
     * @return availability result including the candidate nip05 and whether it is taken
     */
    @GetMapping("/username-availability")
    public ResponseEntity<UsernameAvailabilityResponse> checkUsernameAvailability(
            @RequestParam("username") String username) {
        log.info("merchant_username_availability_check username={}", username);

        // Validate username format
        String normalized = username.trim().toLowerCase();
        // Normalizing first means "  Alice " is checked and looked up as "alice"; an empty or
        // all-space value fails the length bound.
        if (!USERNAME_PATTERN.matcher(normalized).matches()) {
            log.info("merchant_username_invalid username={}", normalized);
            // Invalid names get 400 with the normalized name echoed back, no nip05, and both flags
            // false.
            return ResponseEntity.badRequest()
                    .body(new UsernameAvailabilityResponse(normalized, null, false, false));
        }

        String nip05 = normalized + "@" + nip05Domain;
        // Availability is asked for the bare normalized name, not the full nip05 string built
        // above.
        boolean available = bottinIdentityPort.isAvailable(normalized);

        log.info("merchant_username_availability username={} nip05={} available={}",
                normalized, nip05, available);
        return ResponseEntity.ok(
                new UsernameAvailabilityResponse(normalized, nip05, true, available)
        );
    }

    /**
     * Returns the caller's current reach. NIP-98 auth.
     *
     * @return reach DTO, 404 if the identity has no reach, or 503 if the identity service is unavailable
     */
    @GetMapping("/reach")
    public ResponseEntity<ProfileReachResponse> getReach() {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_reach_lookup pubkey={}", truncate(pubkey));
        try {
            // Found reach gives 200, none gives 404; only the identity service being unavailable
            // maps to 503 with no body, and any other failure propagates.
            return bottinIdentityPort.findReach(pubkey)
                    .map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.notFound().build());
        } catch (BottinUnavailableException e) {
            log.warn("merchant_reach_unavailable pubkey={} error={}", truncate(pubkey), e.getMessage());
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
    }

    // Same log truncation as the other merchant controllers: over 16 chars keeps the first 8 plus
    // "...".
    private String truncate(String pubkey) {
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
