/*
 * Serves GET and PUT for the calling merchant's settings under two path prefixes. Both answer with
 * a response built from bootstrapPort.bootstrap for the pubkey that MerchantAuth resolves. A PUT
 * first loads the current view, checks the profile's required fields and, if the username changed,
 * checks and reserves it through bottinIdentityPort. It then runs five section handlers
 * concurrently on virtual threads; each checks a signed event with eventValidator and hands it to
 * relayPublisher.publishAndTrack. A failure in any section is rethrown to the caller, and on
 * success a fresh bootstrap builds the reply, so it includes what the sections just wrote.
 */
package xyz.lanlevio.merchant.rest.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import xyz.lanlevio.merchant.api.dto.MerchantBootstrapResponse;
import xyz.lanlevio.merchant.api.dto.MerchantSettingsResponse;
import xyz.lanlevio.merchant.api.dto.MerchantSettingsUpdateRequest;
import xyz.lanlevio.merchant.api.dto.OnboardingStatusResponse;
import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest;
import xyz.lanlevio.merchant.api.port.BottinIdentityPort;
import xyz.lanlevio.merchant.api.port.MerchantBootstrapPort;
import xyz.lanlevio.merchant.api.port.MerchantRelayPublishPort;
import xyz.lanlevio.merchant.api.port.SignedEventValidationPort;
import xyz.lanlevio.merchant.domain.MerchantBootstrapView;
import xyz.lanlevio.merchant.domain.MerchantOnboardingState;
import xyz.lanlevio.merchant.domain.MerchantStripeAccount;
import xyz.lanlevio.merchant.domain.MerchantStripeStatus;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

@RestController
@RequestMapping({"/api/v1/merchant/settings", "/api/v1/merchants/settings"})
public class MerchantSettingsController
{
    private static final Logger log = LoggerFactory.getLogger(MerchantSettingsController.class);
    // Shared static mapper, used here only to turn view objects into JSON trees and to parse the
    // stored requirements string.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    // Matches 1 to 64 characters drawn from letters, digits, underscore and hyphen, so "shop_1"
    // passes and "shop.1" fails.
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,64}$");
    private static final Pattern LUD16_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final MerchantBootstrapPort bootstrapPort;
    private final SignedEventValidationPort eventValidator;
    private final MerchantRelayPublishPort relayPublisher;
    private final BottinIdentityPort bottinIdentityPort;
    // Defaults to merchant.example when the property is unset; the same value checks nip05 domains
    // and is the domain passed to bottin registration.
    private final String nip05Domain;

    public MerchantSettingsController(
            MerchantBootstrapPort bootstrapPort,
            SignedEventValidationPort eventValidator,
            MerchantRelayPublishPort relayPublisher,
            BottinIdentityPort bottinIdentityPort,
            @Value("${merchant.identity.nip05-domain:merchant.example}") String nip05Domain)
    {
        this.bootstrapPort = bootstrapPort;
        this.eventValidator = eventValidator;
        this.relayPublisher = relayPublisher;
        this.bottinIdentityPort = bottinIdentityPort;
        this.nip05Domain = nip05Domain;
        log.info("merchant_settings_controller created nip05_domain={}", nip05Domain);
    }

    @GetMapping
    public MerchantSettingsResponse getSettings()
    {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_settings_get pubkey={}", truncate(pubkey));
        // Nothing is written here; the response is built from the bootstrap view as it stands.
        return toResponse(bootstrapPort.bootstrap(pubkey));
    }

    @PutMapping
    public MerchantSettingsResponse updateSettings(@RequestBody MerchantSettingsUpdateRequest request)
    {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_settings_put pubkey={}", truncate(pubkey));

        // Fetch current state to compare usernames and validate
        MerchantBootstrapView currentView = bootstrapPort.bootstrap(pubkey);

        // Validate required profile fields (display name, username, lightning address)
        if (request.profile() != null) {
            // Runs before any section work, so a 400 from validation or a 409 from the username
            // check stops the request before any event is checked or published.
            validateRequiredProfileFields(request.profile());
            handleUsernameChangeIfNeeded(pubkey, request.profile(), currentView);
        }

        // The executor is closed by try-with-resources, and close waits for submitted tasks; each
        // task gets its own virtual thread.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<CompletableFuture<Void>> futures = new ArrayList<>();

            // Handle each section concurrently
            futures.add(CompletableFuture.runAsync(() ->
                    handleSection(pubkey, request.profile(), request.profileSignedEvent(), MerchantSyncResourceType.PROFILE, 0, null), executor));

            // The three sections with kind 30078 differ only by resource type and the d tag they
            // require.
            futures.add(CompletableFuture.runAsync(() ->
                    handleSection(pubkey, request.merchantProfile(), request.merchantProfileSignedEvent(), MerchantSyncResourceType.MERCHANT_PROFILE, 30078, "imani:merchant"), executor));

            futures.add(CompletableFuture.runAsync(() ->
                    handleSection(pubkey, request.privateSettings(), request.privateSettingsSignedEvent(), MerchantSyncResourceType.SETTINGS, 30078, "imani:settings"), executor));

            futures.add(CompletableFuture.runAsync(() ->
                    handleSection(pubkey, request.lnbits(), request.lnbitsSignedEvent(), MerchantSyncResourceType.LNBITS, 30078, "imani:lnbits"), executor));

            // Relay lists use their own handler because they check the kind up front and skip on a
            // missing payload rather than a missing pair.
            futures.add(CompletableFuture.runAsync(() ->
                    handleRelayListSection(pubkey, request.relayList(), request.relayListSignedEvent()), executor));

            // allOf completes only after every section finishes, so the other sections still run
            // after one fails; join then throws a CompletionException.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } catch (CompletionException e) {
            // Unwrapping lets a ResponseStatusException or IllegalArgumentException from a section
            // reach the caller as thrown; any other cause is wrapped in a RuntimeException.
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(e.getCause());
        }

        return toResponse(bootstrapPort.bootstrap(pubkey));
    }

    /**
     * Validates that the profile contains the required display name, username (nip05) and lightning
     * address (lud16) fields, and that the username matches the expected pattern and uses the correct
     * NIP-05 domain.
     */
    private void validateRequiredProfileFields(JsonNode profile) {
        // Errors are gathered rather than thrown one at a time, so a single 400 lists every
        // problem.
        List<String> errors = new ArrayList<>();

        // Validate display_name (required, non-empty)
        String displayName = textOrNull(profile, "display_name");
        // Falls back to "name" only when display_name is absent or JSON null; a present but blank
        // display_name is returned as "" by textOrNull, so it is not replaced and fails the check.
        if (displayName == null) {
            displayName = textOrNull(profile, "name");
        }
        if (displayName == null || displayName.isBlank()) {
            errors.add("display_name is required and must not be empty");
        }

        // Validate nip05 (username) — required
        String nip05 = textOrNull(profile, "nip05");
        if (nip05 == null || nip05.isBlank()) {
            errors.add("username (nip05) is required and must not be empty");
        } else {
            String nip05Trimmed = nip05.trim();
            int atIndex = nip05Trimmed.indexOf('@');

            // Rejects a missing @ (index -1), a leading @ (index 0) and a trailing @:
            // "@merchant.example" and "bob@" both fail.
            if (atIndex <= 0 || atIndex == nip05Trimmed.length() - 1) {
                errors.add("nip05 must be in the format username@" + nip05Domain);
            } else {
                // Validate username part
                String username = nip05Trimmed.substring(0, atIndex);
                if (!USERNAME_PATTERN.matcher(username.trim().toLowerCase()).matches()) {
                    errors.add("username must be 1-64 characters, containing only letters, digits, underscore, or hyphen");
                }

                // Validate domain
                String providedDomain = nip05Trimmed.substring(atIndex + 1);
                if (!providedDomain.equalsIgnoreCase(nip05Domain)) {
                    errors.add("nip05 domain must be " + nip05Domain);
                }
            }
        }

        // Validate lud16 (lightning address) — required
        String lud16 = textOrNull(profile, "lud16");
        if (lud16 == null || lud16.isBlank()) {
            errors.add("lud16 is required and must not be empty");
        } else {
            if (!LUD16_PATTERN.matcher(lud16.trim()).matches()) {
                errors.add("lud16 must be a valid Lightning address (name@domain)");
            }
        }

        if (!errors.isEmpty()) {
            String message = "Settings validation failed: " + String.join("; ", errors);
            log.warn("merchant_settings_validation_failed errors={}", errors);
            // The reply joins all messages, for example "Settings validation failed: display_name
            // is required and must not be empty; lud16 is required and must not be empty".
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
        }
    }

    /**
     * Checks if the username in the profile has changed from the current stored username.
     * If so, reserves the new username in bottin before accepting the change.
     */
    private void handleUsernameChangeIfNeeded(String pubkey, JsonNode profile, MerchantBootstrapView currentView)
    {
        // Called only after validation passed, so nip05 here is non-blank and holds an @ with a
        // valid local part.
        String newNip05 = textOrNull(profile, "nip05");
        if (newNip05 == null || newNip05.isBlank()) {
            return;
        }

        // Extract the new username (part before @)
        String newUsername = newNip05.contains("@") ? newNip05.split("@")[0] : newNip05;
        newUsername = newUsername.trim().toLowerCase();

        // Get the current username from stored profile
        String currentNip05 = null;
        if (currentView.profile() != null) {
            // The stored profile is read as a map, and only a String nip05 value is used; any
            // other type leaves the current username null.
            Object nip05Value = currentView.profile().get("nip05");
            if (nip05Value instanceof String s) {
                currentNip05 = s;
            }
        }

        String currentUsername = null;
        // A stored nip05 without @ also leaves currentUsername null, so any new username counts as
        // a change and goes to bottin.
        if (currentNip05 != null && currentNip05.contains("@")) {
            currentUsername = currentNip05.split("@")[0].trim().toLowerCase();
        }

        // If username hasn't changed, no action needed
        if (newUsername.equals(currentUsername)) {
            log.debug("merchant_settings_username_unchanged username={}", newUsername);
            return;
        }

        log.info("merchant_settings_username_change pubkey={} old={} new={}",
                truncate(pubkey), currentUsername, newUsername);

        // Check if new username is already taken by a different pubkey
        boolean available = bottinIdentityPort.isAvailable(newUsername);
        // An unavailable name is accepted only if lookupPubkey returns the caller's own pubkey;
        // otherwise the request fails with 409.
        if (!available) {
            String existingPubkey = bottinIdentityPort.lookupPubkey(newUsername);
            if (existingPubkey != null && existingPubkey.equals(pubkey)) {
                // Already registered to this pubkey — allow it
                log.info("merchant_settings_username_already_owned username={} pubkey={}",
                        newUsername, truncate(pubkey));
                return;
            }
            log.warn("merchant_settings_username_taken username={}", newUsername);
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Username '" + newUsername + "' is already taken");
        }

        // Reserve the new username in bottin.
        bottinIdentityPort.register(newUsername, nip05Domain, pubkey, List.of());
    }

    private void handleRelayListSection(String pubkey, JsonNode relayList, OnboardingStepRequest.SignedEventEnvelope signedEvent)
    {
        // Skips when relayList is absent even if a signed event was sent, unlike handleSection,
        // which acts when either part is present.
        if (relayList == null) {
            return;
        }
        if (signedEvent == null) {
            throw new IllegalArgumentException("Signed event is required for relay list updates");
        }

        // Validate kind is 10002 (NIP-65 relay list metadata)
        if (signedEvent.kind() != 10002) {
            throw new IllegalArgumentException(
                    "Relay list event must be kind 10002 (NIP-65), got kind " + signedEvent.kind());
        }

        log.info("merchant_settings_relay_list pubkey={} event_id={}", truncate(pubkey), truncate(signedEvent.id()));
        eventValidator.validate(
                pubkey,
                signedEvent.id(),
                signedEvent.pubkey(),
                signedEvent.createdAt(),
                signedEvent.kind(),
                signedEvent.tags(),
                signedEvent.content(),
                signedEvent.sig(),
                relayList,
                10002,
                null
        );

        // Runs only after validate returns without throwing, as in handleSection.
        relayPublisher.publishAndTrack(pubkey, signedEvent, MerchantSyncResourceType.RELAY_LIST);
    }

    private void handleSection(String pubkey,
                               JsonNode payload,
                               OnboardingStepRequest.SignedEventEnvelope signedEvent,
                               MerchantSyncResourceType resourceType,
                               int expectedKind,
                               String expectedDTag)
    {
        // A section is skipped only when both parts are absent; a signed event without a payload
        // still goes on to validation with a null payload.
        if (payload == null && signedEvent == null) {
            return;
        }
        if (signedEvent == null) {
            throw new IllegalArgumentException("Signed event is required for relay-backed settings updates");
        }

        // The authenticated pubkey is passed next to the event's own pubkey field, together with
        // the expected kind and d tag; any exception propagates out of the section's future.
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
                expectedDTag
        );

        relayPublisher.publishAndTrack(pubkey, signedEvent, resourceType);
    }

    // Requires view.onboarding() to be non-null, since its status and resumeMode are read without
    // a check.
    private MerchantSettingsResponse toResponse(MerchantBootstrapView view)
    {
        MerchantOnboardingState onboarding = view.onboarding();
        MerchantBootstrapResponse.StripeSection stripe = toStripeSection(view.stripe());
        MerchantBootstrapResponse.SyncSection sync = toSyncSection(view.pendingSyncOperations());
        MerchantBootstrapResponse.LnbitsSection lnbits = new MerchantBootstrapResponse.LnbitsSection(
                view.lnbitsBackupPresent(),
                view.lightningAddress()
        );

        return new MerchantSettingsResponse(
                OBJECT_MAPPER.valueToTree(view.profile()),
                OBJECT_MAPPER.valueToTree(view.merchantProfile()),
                OBJECT_MAPPER.valueToTree(view.privateSettings()),
                (view.relayList() == null || view.relayList().isEmpty())
                        ? null
                        : OBJECT_MAPPER.valueToTree(view.relayList()),
                lnbits,
                new OnboardingStatusResponse(
                        onboarding.status().name(),
                        onboarding.resumeMode().name(),
                        onboarding.completedSteps().stream().map(Enum::name).map(String::toLowerCase).toList(),
                        onboarding.nextStep() != null ? onboarding.nextStep().name().toLowerCase() : null,
                        onboarding.startedAt() != null ? onboarding.startedAt().toString() : null,
                        onboarding.completedAt() != null ? onboarding.completedAt().toString() : null
                ),
                stripe,
                sync
        );
    }

    private MerchantBootstrapResponse.StripeSection toStripeSection(MerchantStripeAccount stripe)
    {
        // With no stored account the section reports not_connected with every flag false and no
        // requirements.
        if (stripe == null) {
            return new MerchantBootstrapResponse.StripeSection(
                    MerchantStripeStatus.NOT_CONNECTED.name().toLowerCase(),
                    false,
                    false,
                    false,
                    null,
                    List.of()
            );
        }

        return new MerchantBootstrapResponse.StripeSection(
                stripe.effectiveStatus().name().toLowerCase(),
                stripe.chargesEnabled(),
                stripe.payoutsEnabled(),
                stripe.detailsSubmitted(),
                stripe.defaultCurrency(),
                readRequirements(stripe.requirementsDue())
        );
    }

    private List<String> readRequirements(String requirementsDue)
    {
        if (requirementsDue == null || requirementsDue.isBlank()) {
            return List.of();
        }
        try {
            // The stored value is a JSON array string, so "[\"a\",\"b\"]" becomes [a, b]; text
            // that does not parse, such as "x", is returned as the single item [x].
            return OBJECT_MAPPER.readValue(requirementsDue, new TypeReference<List<String>>() { });
        } catch (Exception e) {
            return List.of(requirementsDue);
        }
    }

    private MerchantBootstrapResponse.SyncSection toSyncSection(List<MerchantSyncOperation> ops)
    {
        // A null list gives an empty dto list and zero for both counts.
        List<MerchantBootstrapResponse.SyncOperationDto> dtos = ops == null
                ? List.of()
                : ops.stream()
                .map(op -> new MerchantBootstrapResponse.SyncOperationDto(
                        op.operationId(),
                        op.resourceType().name().toLowerCase(),
                        op.status().name().toLowerCase(),
                        op.relayAccepted(),
                        op.backendMirrored(),
                        op.eventId()
                ))
                .toList();

        // PENDING and SYNCING are counted together and RECONCILING separately; for statuses
        // PENDING, SYNCING, RECONCILING the counts are 2 and 1, and other statuses appear only in
        // the list.
        int pending = ops == null ? 0 : (int) ops.stream()
                .filter(o -> o.status() == MerchantSyncStatus.PENDING || o.status() == MerchantSyncStatus.SYNCING)
                .count();
        int reconciling = ops == null ? 0 : (int) ops.stream()
                .filter(o -> o.status() == MerchantSyncStatus.RECONCILING)
                .count();

        return new MerchantBootstrapResponse.SyncSection(pending, reconciling, dtos);
    }

    private String textOrNull(JsonNode node, String field)
    {
        // Absent fields and JSON nulls give null; other nodes are turned into text by asText and
        // trimmed, so "  Shop " becomes "Shop" and whitespace-only becomes "".
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        String value = node.get(field).asText(null);
        return value != null ? value.trim() : null;
    }

    private String truncate(String pubkey)
    {
        // Values over 16 characters are logged as their first 8 plus "...", so a 64-character key
        // shows 8 characters; shorter values and null pass unchanged.
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
