/*
 * Serves the REST endpoints that move a merchant through onboarding, keyed by the pubkey from
 * MerchantAuth.requirePubkey. The start endpoint returns a stored state if there is one; otherwise
 * it seeds a new record from the bootstrap port's inferred onboarding state. Each per-step PUT
 * endpoint can validate a signed event against an expected kind and d-tag, publish it to the
 * relay, and mark its step complete. The complete endpoint does the same for several steps in one
 * request, then requires every step in REQUIRED_STEPS before marking the merchant completed. All
 * handlers map the resulting state through toResponse.
 */
package xyz.lanlevio.merchant.rest.controller;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.merchant.api.dto.OnboardingCompleteRequest;
import xyz.lanlevio.merchant.api.dto.OnboardingStatusResponse;
import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest;
import xyz.lanlevio.merchant.api.port.BottinIdentityPort;
import xyz.lanlevio.merchant.api.port.MerchantBootstrapPort;
import xyz.lanlevio.merchant.api.port.MerchantOnboardingPort;
import xyz.lanlevio.merchant.api.port.MerchantRelayPublishPort;
import xyz.lanlevio.merchant.api.port.SignedEventValidationPort;
import xyz.lanlevio.merchant.domain.MerchantOnboardingState;
import xyz.lanlevio.merchant.domain.MerchantOnboardingStatus;
import xyz.lanlevio.merchant.domain.MerchantOnboardingStep;
import xyz.lanlevio.merchant.domain.MerchantResumeMode;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;

/**
 * Both request-mapping prefixes reach the same handlers, so the singular and plural paths behave
 * identically.
 */
@RestController
@RequestMapping({"/api/v1/merchant/onboarding", "/api/v1/merchants/onboarding"})
public class MerchantOnboardingController {

    private static final Logger log = LoggerFactory.getLogger(MerchantOnboardingController.class);

    // Completion checks these five steps with containsAll, so order does not matter, and LIGHTNING
    // and STRIPE are not needed to finish.
    private static final List<MerchantOnboardingStep> REQUIRED_STEPS = List.of(
            MerchantOnboardingStep.IDENTITY,
            MerchantOnboardingStep.BACKUP,
            MerchantOnboardingStep.BUSINESS,
            MerchantOnboardingStep.ISSUANCE,
            MerchantOnboardingStep.REVIEW);

    private final MerchantOnboardingPort onboardingPort;
    private final MerchantBootstrapPort bootstrapPort;
    private final SignedEventValidationPort eventValidator;
    private final MerchantRelayPublishPort relayPublisher;
    private final BottinIdentityPort bottinIdentityPort;
    // The nip05Domain and publicRelayUrl values are read only by registerWithBottin, as the
    // registered domain and the single relay in the list.
    private final String nip05Domain;
    private final String publicRelayUrl;

    public MerchantOnboardingController(
            MerchantOnboardingPort onboardingPort,
            MerchantBootstrapPort bootstrapPort,
            SignedEventValidationPort eventValidator,
            MerchantRelayPublishPort relayPublisher,
            BottinIdentityPort bottinIdentityPort,
            @Value("${merchant.identity.nip05-domain:shop.example}") String nip05Domain,
            @Value("${merchant.identity.public-relay-url:wss://nostr-hub.example}") String publicRelayUrl) {
        this.onboardingPort = onboardingPort;
        this.bootstrapPort = bootstrapPort;
        this.eventValidator = eventValidator;
        this.relayPublisher = relayPublisher;
        this.bottinIdentityPort = bottinIdentityPort;
        this.nip05Domain = nip05Domain;
        this.publicRelayUrl = publicRelayUrl;
    }

    // Calling start again is harmless: an existing record is returned as-is, and bootstrapping
    // runs only on the first call for a pubkey.
    @PostMapping("/start")
    @ResponseStatus(HttpStatus.OK)
    public OnboardingStatusResponse start(@RequestBody(required = false) Map<String, String> body) {
        String pubkey = MerchantAuth.requirePubkey();
        MerchantOnboardingState existing = onboardingPort.findByPubkey(pubkey).orElse(null);
        if (existing != null) {
            log.info("merchant_onboarding_start pubkey={} existing_state=true", truncate(pubkey));
            return toResponse(existing);
        }
        // Only the onboarding part of the bootstrap result is used. Its resume mode seeds the new
        // record, and its completed steps and next step are copied in on the following line.
        MerchantOnboardingState inferred = bootstrapPort.bootstrap(pubkey).onboarding();
        MerchantResumeMode mode = inferred.resumeMode();
        log.info("merchant_onboarding_start pubkey={} inferred_mode={}", truncate(pubkey), mode);
        MerchantOnboardingState started = onboardingPort.startOnboarding(pubkey, mode);
        onboardingPort.updateCompletedSteps(pubkey, inferred.completedSteps(), inferred.nextStep());
        // The state is re-read so the response includes the steps written by updateCompletedSteps.
        // The record returned by startOnboarding is used only if that lookup comes back empty.
        return toResponse(onboardingPort.findByPubkey(pubkey).orElse(started));
    }

    @GetMapping("/status")
    public OnboardingStatusResponse status() {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_status pubkey={}", truncate(pubkey));
        // With no stored record, a NOT_STARTED state at IDENTITY with resume mode NEW is built in
        // memory only. Nothing is persisted, and its start and completion times come back as null.
        MerchantOnboardingState state = onboardingPort.findByPubkey(pubkey)
                .orElse(MerchantOnboardingState.builder()
                        .merchantPubkey(pubkey)
                        .status(MerchantOnboardingStatus.NOT_STARTED)
                        .nextStep(MerchantOnboardingStep.IDENTITY)
                        .resumeMode(MerchantResumeMode.NEW)
                        .build());
        return toResponse(state);
    }

    @PostMapping("/complete")
    public OnboardingStatusResponse complete(@RequestBody(required = false) OnboardingCompleteRequest request) {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_complete pubkey={}", truncate(pubkey));

        // Save the review data if provided
        if (request != null) {
            // A confirmed backup marks BACKUP directly, with no signed event involved.
            if (request.backupConfirmed()) {
                onboardingPort.completeStep(pubkey, MerchantOnboardingStep.BACKUP);
            }
            if (request.profile() != null) {
                // Here a profile payload without a signed event is rejected. The event must be
                // kind 0 with no d-tag, and it is checked before Bottin registration and
                // publishing so an invalid event triggers neither.
                validateSignedEvent(request.profile(), request.profileSignedEvent(), pubkey, 0, null);
                // Register NIP-05 identity with Bottin, so a taken name publishes nothing
                registerWithBottin(request.profile(), pubkey);
                publishIfPresent(pubkey, request.profileSignedEvent(), MerchantSyncResourceType.PROFILE);
                onboardingPort.completeStep(pubkey, MerchantOnboardingStep.IDENTITY);

                // A non-blank lud16 in the profile also completes LIGHTNING, without a call to the
                // lightning endpoint.
                if (hasText(request.profile(), "lud16")) {
                    onboardingPort.completeStep(pubkey, MerchantOnboardingStep.LIGHTNING);
                }
            }
            if (request.merchantProfile() != null) {
                // The merchant profile event must be kind 30078 with d-tag imani:merchant, the
                // same check saveBusiness and saveIssuance apply.
                validateSignedEvent(request.merchantProfile(), request.merchantProfileSignedEvent(), pubkey, 30078, "imani:merchant");
                publishIfPresent(pubkey, request.merchantProfileSignedEvent(), MerchantSyncResourceType.MERCHANT_PROFILE);
                onboardingPort.completeStep(pubkey, MerchantOnboardingStep.BUSINESS);
                // has() tests only key presence, so {"issuanceRatio": null} still completes
                // ISSUANCE. Any one of the three keys is enough.
                if (request.merchantProfile().has("issuanceCurrency")
                        || request.merchantProfile().has("issuanceRatio")
                        || request.merchantProfile().has("voucherValidityDays")) {
                    onboardingPort.completeStep(pubkey, MerchantOnboardingStep.ISSUANCE);
                }
            }
        }

        // Mark complete (validate all steps including REVIEW)
        MerchantOnboardingState reviewState = onboardingPort.completeStep(pubkey, MerchantOnboardingStep.REVIEW);
        // REVIEW is completed first so it is in the set being checked. If any other required step
        // is missing, this throws after the earlier completeStep calls in this method have already
        // run.
        validateAllStepsCompleted(reviewState);

        MerchantOnboardingState state = onboardingPort.markCompleted(pubkey);
        return toResponse(state);
    }

    @PutMapping("/backup")
    public OnboardingStatusResponse saveBackup(@RequestBody OnboardingStepRequest request) {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_save_step pubkey={} step=BACKUP", truncate(pubkey));
        // BACKUP is marked complete without inspecting the request.
        MerchantOnboardingState state = onboardingPort.completeStep(pubkey, MerchantOnboardingStep.BACKUP);
        return toResponse(state);
    }

    @PutMapping("/identity")
    public OnboardingStatusResponse saveIdentity(@RequestBody OnboardingStepRequest request) {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_save_step pubkey={} step=IDENTITY", truncate(pubkey));
        // Unlike complete, this path skips validation and publishing when the request has no
        // signed event, and the step is still marked complete.
        validateSignedEvent(request, pubkey, 0, null);
        publishIfPresent(pubkey, request, MerchantSyncResourceType.PROFILE);
        MerchantOnboardingState state = onboardingPort.completeStep(pubkey, MerchantOnboardingStep.IDENTITY);
        return toResponse(state);
    }

    @PutMapping("/business")
    public OnboardingStatusResponse saveBusiness(@RequestBody OnboardingStepRequest request) {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_save_step pubkey={} step=BUSINESS", truncate(pubkey));
        // Business and issuance share the same kind, d-tag and MERCHANT_PROFILE resource type;
        // only the step they complete differs.
        validateSignedEvent(request, pubkey, 30078, "imani:merchant");
        publishIfPresent(pubkey, request, MerchantSyncResourceType.MERCHANT_PROFILE);
        MerchantOnboardingState state = onboardingPort.completeStep(pubkey, MerchantOnboardingStep.BUSINESS);
        return toResponse(state);
    }

    @PutMapping("/issuance")
    public OnboardingStatusResponse saveIssuance(@RequestBody OnboardingStepRequest request) {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_save_step pubkey={} step=ISSUANCE", truncate(pubkey));
        validateSignedEvent(request, pubkey, 30078, "imani:merchant");
        publishIfPresent(pubkey, request, MerchantSyncResourceType.MERCHANT_PROFILE);
        MerchantOnboardingState state = onboardingPort.completeStep(pubkey, MerchantOnboardingStep.ISSUANCE);
        return toResponse(state);
    }

    @PutMapping("/lightning")
    public OnboardingStatusResponse saveLightning(@RequestBody OnboardingStepRequest request) {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_save_step pubkey={} step=LIGHTNING", truncate(pubkey));
        if (request.signedEvent() != null) {
            // The expected kind is the event's own kind, so the kind check always matches; only
            // kind 30078 also has to carry d-tag imani:lnbits. A kind 0 event is published as
            // PROFILE, and any other kind, such as 30078, as LNBITS.
            String expectedDTag = request.signedEvent().kind() == 30078 ? "imani:lnbits" : null;
            validateSignedEvent(request, pubkey, request.signedEvent().kind(), expectedDTag);
            MerchantSyncResourceType resourceType =
                    request.signedEvent().kind() == 0 ? MerchantSyncResourceType.PROFILE : MerchantSyncResourceType.LNBITS;
            publishIfPresent(pubkey, request, resourceType);
        }
        // LIGHTNING is completed even when no signed event was sent.
        MerchantOnboardingState state = onboardingPort.completeStep(pubkey, MerchantOnboardingStep.LIGHTNING);
        return toResponse(state);
    }

    @PutMapping("/stripe")
    public OnboardingStatusResponse saveStripe(@RequestBody OnboardingStepRequest request) {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_onboarding_save_step pubkey={} step=STRIPE", truncate(pubkey));
        // Stripe is optional — no signed event required, just mark complete
        MerchantOnboardingState state = onboardingPort.completeStep(pubkey, MerchantOnboardingStep.STRIPE);
        return toResponse(state);
    }

    // A missing or blank nip05 skips registration without error, and so does one with no username
    // before '@'. Only a name held by a different pubkey stops the caller, with an
    // IllegalStateException, before anything is published or IDENTITY is completed.
    private void registerWithBottin(JsonNode profile, String pubkey) {
        if (!hasText(profile, "nip05")) {
            log.info("merchant_bottin_register skipped: no nip05 in profile pubkey={}", truncate(pubkey));
            return;
        }
        String nip05 = profile.path("nip05").asText();
        // nip05 format is "username@domain" — extract username
        int atIndex = nip05.indexOf('@');
        // A value of -1 means there is no '@', and 0 means it comes first; both leave no username
        // to register.
        if (atIndex <= 0) {
            log.warn("merchant_bottin_register skipped: invalid nip05 format nip05={} pubkey={}", nip05, truncate(pubkey));
            return;
        }
        // The domain in nip05 is ignored and only the configured domain is registered. For
        // example, "  Alice @other.example" gives username "alice" under nip05Domain.
        String username = nip05.substring(0, atIndex).trim().toLowerCase();

        // Reject usernames already owned by another pubkey
        String existingPubkey = bottinIdentityPort.lookupPubkey(username);
        // A null lookup, or one that returns the caller's own pubkey, lets registration proceed,
        // so the same merchant can register again.
        if (existingPubkey != null && !existingPubkey.equals(pubkey)) {
            log.warn("merchant_bottin_register blocked: username taken username={} owner={} requester={}",
                    username, truncate(existingPubkey), truncate(pubkey));
            throw new IllegalStateException("Username '" + username + "' is already taken");
        }

        log.info("merchant_bottin_register sending username={} domain={} pubkey={}",
                username, nip05Domain, truncate(pubkey));
        bottinIdentityPort.register(username, nip05Domain, pubkey, List.of(publicRelayUrl));
    }

    private void validateAllStepsCompleted(MerchantOnboardingState state) {
        if (!state.completedSteps().containsAll(REQUIRED_STEPS)) {
            throw new IllegalStateException("Onboarding cannot be completed until all required steps are valid");
        }
    }

    // This overload takes the event from a step request; like the one below, it does nothing when
    // there is no event.
    private void publishIfPresent(String pubkey, OnboardingStepRequest request, MerchantSyncResourceType resourceType) {
        if (request.signedEvent() != null) {
            relayPublisher.publishAndTrack(pubkey, request.signedEvent(), resourceType);
        }
    }

    private void publishIfPresent(
            String pubkey,
            OnboardingStepRequest.SignedEventEnvelope signedEvent,
            MerchantSyncResourceType resourceType) {
        if (signedEvent != null) {
            relayPublisher.publishAndTrack(pubkey, signedEvent, resourceType);
        }
    }

    // This form returns quietly when no signed event is attached, even if a payload is present.
    // The per-step endpoints rely on that.
    private void validateSignedEvent(OnboardingStepRequest request, String pubkey, int expectedKind, String expectedDTag) {
        if (request.signedEvent() == null) {
            return;
        }
        OnboardingStepRequest.SignedEventEnvelope evt = request.signedEvent();
        eventValidator.validate(
                pubkey,
                evt.id(),
                evt.pubkey(),
                evt.createdAt(),
                evt.kind(),
                evt.tags(),
                evt.content(),
                evt.sig(),
                request.payload(),
                expectedKind,
                expectedDTag);
    }

    // This form, used by complete, throws IllegalArgumentException when a payload comes without
    // its signed event. With neither present it returns without validating.
    private void validateSignedEvent(
            JsonNode payload,
            OnboardingStepRequest.SignedEventEnvelope signedEvent,
            String pubkey,
            int expectedKind,
            String expectedDTag) {
        if (payload != null && signedEvent == null) {
            throw new IllegalArgumentException("signed_event is required when onboarding payload is provided");
        }
        if (signedEvent == null) {
            return;
        }
        eventValidator.validate(
                pubkey,
                signedEvent.id(),
                signedEvent.pubkey(),
                signedEvent.createdAt(),
                signedEvent.kind(),
                signedEvent.tags(),
                signedEvent.content(),
                signedEvent.sig(),
                payload,
                expectedKind,
                expectedDTag);
    }

    // A missing field, a JSON null (asText(null) returns the default), an empty string or a
    // whitespace-only string all give false. A number such as 12 gives true, since its text is
    // "12".
    private boolean hasText(JsonNode payload, String fieldName) {
        return payload != null
                && payload.has(fieldName)
                && payload.path(fieldName).asText(null) != null
                && !payload.path(fieldName).asText().isBlank();
    }

    // Completed steps and the next step are lowercased enum names, such as "identity". Status and
    // resume mode keep their enum case, and absent timestamps become null.
    private OnboardingStatusResponse toResponse(MerchantOnboardingState state) {
        return new OnboardingStatusResponse(
                state.status().name(),
                state.resumeMode().name(),
                state.completedSteps().stream()
                        .map(Enum::name)
                        .map(String::toLowerCase)
                        .toList(),
                state.nextStep() != null ? state.nextStep().name().toLowerCase() : null,
                state.startedAt() != null ? state.startedAt().toString() : null,
                state.completedAt() != null ? state.completedAt().toString() : null);
    }

    private String truncate(String pubkey) {
        // Only values longer than 16 characters are cut, to their first 8 plus "...", so a
        // 64-character key logs as 11 characters. Shorter values and null pass through unchanged.
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
