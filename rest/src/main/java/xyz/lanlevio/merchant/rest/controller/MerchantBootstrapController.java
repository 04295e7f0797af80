/*
 * Serves a GET endpoint that identifies the caller through MerchantAuth.requirePubkey, loads that
 * merchant's MerchantBootstrapView from the bootstrap port, and flattens it into a
 * MerchantBootstrapResponse. The default relay list is built once in the constructor from
 * configuration and then reused by every request. Missing parts of the view get fixed fallbacks,
 * so the response always carries stripe, sync, lnbits and capability sections.
 */
package xyz.lanlevio.merchant.rest.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.merchant.api.dto.MerchantBootstrapResponse;
import xyz.lanlevio.merchant.api.port.MerchantBootstrapPort;
import xyz.lanlevio.merchant.domain.MerchantBootstrapView;
import xyz.lanlevio.merchant.domain.MerchantOnboardingState;
import xyz.lanlevio.merchant.domain.MerchantStripeAccount;
import xyz.lanlevio.merchant.domain.MerchantStripeStatus;

/**
 * Merchant portal bootstrap endpoint.
 *
 * <p>GET /api/v1/merchant/bootstrap — returns the full merchant state needed to resume
 * the onboarding flow from any device. The merchant pubkey is derived from the caller's
 * NIP-98 authentication.
 */
@RestController
@RequestMapping({"/api/v1/merchant", "/api/v1/merchants"})
public class MerchantBootstrapController {

    private static final Logger log = LoggerFactory.getLogger(MerchantBootstrapController.class);
    // One mapper serves two jobs: it converts the profile objects into JSON trees and it parses
    // the stored Stripe requirement lists.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final MerchantBootstrapPort bootstrapPort;
    /** Default relay URLs: the primary relay followed by any extra configured relays. */
    private final List<String> defaultRelays;

    public MerchantBootstrapController(
            MerchantBootstrapPort bootstrapPort,
            @Value("${merchant.relay.primary:wss://relay.example}") String primaryRelay,
            @Value("${merchant.relay.urls:}") String extraRelayUrls) {
        this.bootstrapPort = bootstrapPort;
        // The property strings are resolved once here, so a change in configuration reaches
        // responses only after the controller is recreated.
        this.defaultRelays = buildDefaultRelays(primaryRelay, extraRelayUrls);
    }

    /**
     * Returns the full merchant bootstrap blob.
     *
     * @return bootstrap response with all merchant state
     */
    @GetMapping("/bootstrap")
    public MerchantBootstrapResponse bootstrap() {
        // This throws 401 before the port is called if the caller has no authenticated pubkey.
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_bootstrap_request pubkey={}", truncate(pubkey));

        MerchantBootstrapView view = bootstrapPort.bootstrap(pubkey);
        return toResponse(view);
    }

    private MerchantBootstrapResponse toResponse(MerchantBootstrapView view) {
        // Onboarding status and resume mode keep their exact enum names. Completed steps and the
        // next step are lowercased, and a null next step stays null.
        MerchantOnboardingState ob = view.onboarding();

        MerchantBootstrapResponse.OnboardingSection onboarding =
                new MerchantBootstrapResponse.OnboardingSection(
                        ob.status().name(),
                        ob.resumeMode().name(),
                        ob.completedSteps().stream().map(Enum::name).map(String::toLowerCase).toList(),
                        ob.nextStep() != null ? ob.nextStep().name().toLowerCase() : null
                );

        MerchantBootstrapResponse.StripeSection stripe = null;
        if (view.stripe() != null) {
            MerchantStripeAccount sa = view.stripe();
            stripe = new MerchantBootstrapResponse.StripeSection(
                    sa.effectiveStatus().name().toLowerCase(),
                    sa.chargesEnabled(),
                    sa.payoutsEnabled(),
                    sa.detailsSubmitted(),
                    sa.defaultCurrency(),
                    readRequirements(sa.requirementsDue())
            );
        } else {
            // With no Stripe account, the section reports not_connected with all three flags
            // false, no currency and no requirements, so the client never gets a null stripe
            // section.
            stripe = new MerchantBootstrapResponse.StripeSection(
                    MerchantStripeStatus.NOT_CONNECTED.name().toLowerCase(),
                    false, false, false, null, List.of()
            );
        }

        // A null operation list becomes an empty list. The pending and reconciling counts below
        // come from the view itself, not from this list's size.
        List<MerchantBootstrapResponse.SyncOperationDto> syncOps = view.pendingSyncOperations() != null
                ? view.pendingSyncOperations().stream()
                .map(op -> new MerchantBootstrapResponse.SyncOperationDto(
                        op.operationId(),
                        op.resourceType().name().toLowerCase(),
                        op.status().name().toLowerCase(),
                        op.relayAccepted(),
                        op.backendMirrored(),
                        op.eventId()
                ))
                .toList()
                : List.of();

        MerchantBootstrapResponse.SyncSection sync = new MerchantBootstrapResponse.SyncSection(
                view.pendingOperationCount(),
                view.reconcilingOperationCount(),
                syncOps
        );

        MerchantBootstrapResponse.LnbitsSection lnbits =
                new MerchantBootstrapResponse.LnbitsSection(
                        view.lnbitsBackupPresent(),
                        view.lightningAddress()
                );

        // The first two capability flags are both taken from onboarding completion. The third is
        // always false here.
        MerchantBootstrapResponse.PortalCapabilities capabilities =
                new MerchantBootstrapResponse.PortalCapabilities(
                        ob.isCompleted(),
                        ob.isCompleted(),
                        false  // spend capability is not computed here
                );

        // A null or empty relay list is sent as null rather than as an empty JSON array. The
        // profile objects are converted to JSON trees as they stand.
        return new MerchantBootstrapResponse(
                view.pubkey(),
                OBJECT_MAPPER.valueToTree(view.profile()),
                OBJECT_MAPPER.valueToTree(view.merchantProfile()),
                OBJECT_MAPPER.valueToTree(view.privateSettings()),
                view.relayList() != null && !view.relayList().isEmpty()
                        ? OBJECT_MAPPER.valueToTree(view.relayList())
                        : null,
                defaultRelays,
                onboarding,
                stripe,
                sync,
                lnbits,
                capabilities
        );
    }

    // Requirements arrive as one string. A JSON array such as ["a","b"] becomes [a, b], and null
    // or blank gives an empty list. Any text that does not parse, such as external_account, is
    // returned as a one-element list holding the raw string.
    private List<String> readRequirements(String requirementsDue) {
        if (requirementsDue == null || requirementsDue.isBlank()) {
            return List.of();
        }
        try {
            return OBJECT_MAPPER.readValue(requirementsDue, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            return List.of(requirementsDue);
        }
    }

    private String truncate(String pubkey) {
        // A pubkey longer than 16 characters is logged as its first 8 characters plus "...". A
        // 64-character key therefore shows 8 characters, while one of 16 or fewer is logged in
        // full.
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }

    private List<String> buildDefaultRelays(String primaryRelay, String extraRelayUrls) {
        List<String> relays = new ArrayList<>();
        // The primary relay always comes first. Any copies of it in the extra list are skipped by
        // the contains check below.
        relays.add(primaryRelay);
        if (extraRelayUrls != null && !extraRelayUrls.isBlank()) {
            for (String url : extraRelayUrls.split(",")) {
                String trimmed = url.trim();
                if (!trimmed.isEmpty() && !relays.contains(trimmed)) {
                    relays.add(trimmed);
                }
            }
        }
        // The result is an unmodifiable copy, so the shared list cannot be changed by any request.
        return List.copyOf(relays);
    }
}
