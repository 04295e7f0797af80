package xyz.lanlevio.merchant.rest.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.merchant.api.dto.MerchantAccessCheckErrorResponse;
import xyz.lanlevio.merchant.api.port.MerchantEligibilityPort;

/**
 * Merchant access eligibility check endpoint.
 *
 * <p>GET /api/v1/merchant/access-check — returns 204 if the caller is an eligible merchant,
 * 403 with a not-eligible error body otherwise, or 401 if unauthenticated.
 */
@RestController
@RequestMapping({"/api/v1/merchant", "/api/v1/merchants"})
public class MerchantAccessCheckController {

    private static final Logger log = LoggerFactory.getLogger(MerchantAccessCheckController.class);

    private final MerchantEligibilityPort eligibilityPort;

    public MerchantAccessCheckController(MerchantEligibilityPort eligibilityPort) {
        this.eligibilityPort = eligibilityPort;
    }

    /**
     * Checks whether the authenticated caller is an eligible merchant.
     *
     * @return 204 if eligible, 403 with error body if not, 401 if not authenticated
     */
    @GetMapping("/access-check")
    public ResponseEntity<?> accessCheck() {
        // Throws 401 before any eligibility lookup, so the port is only ever asked about an
        // identified caller.
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_access_check pubkey={}", truncate(pubkey));

        if (eligibilityPort.isMerchantEligible(pubkey)) {
            log.info("merchant_access_check_granted pubkey={}", truncate(pubkey));
            return ResponseEntity.noContent().build();
        }

        log.info("merchant_access_check_denied pubkey={}", truncate(pubkey));
        // An identified but ineligible caller gets 403 with an error body, kept distinct from the
        // 401 raised for a missing identity.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(MerchantAccessCheckErrorResponse.notMerchantEligible());
    }

    // Log form of a pubkey: over 16 chars keeps the first 8 plus "...", so a 64-char key logs as
    // 11 chars; shorter values and null pass unchanged.
    private String truncate(String pubkey) {
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
