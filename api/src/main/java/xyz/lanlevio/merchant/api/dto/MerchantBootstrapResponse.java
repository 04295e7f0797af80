/*
 * Bundles everything a merchant portal loads at startup into one JSON document: identity, raw
 * profile and settings JSON, relays, onboarding progress, Stripe account state, pending sync work,
 * LNbits backup state and feature flags. Each section is a nested record whose keys Jackson writes
 * in snake_case. The settings and sync responses reuse several of these sections.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * NON_NULL applies only to this record's own components, so absent sections are omitted from the
 * JSON. The nested records carry no such annotation, so their null fields are still written as
 * null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MerchantBootstrapResponse(
        @JsonProperty("pubkey") String pubkey,
        @JsonProperty("profile") JsonNode profile,
        @JsonProperty("merchant_profile") JsonNode merchantProfile,
        @JsonProperty("private_settings") JsonNode privateSettings,
        @JsonProperty("relay_list") JsonNode relayList,
        @JsonProperty("default_relays") List<String> defaultRelays,
        @JsonProperty("onboarding") OnboardingSection onboarding,
        @JsonProperty("stripe") StripeSection stripe,
        @JsonProperty("sync") SyncSection sync,
        @JsonProperty("lnbits") LnbitsSection lnbits,
        @JsonProperty("portal_capabilities") PortalCapabilities portalCapabilities
) {

    public record OnboardingSection(
            @JsonProperty("status") String status,
            @JsonProperty("resume_mode") String resumeMode,
            @JsonProperty("completed_steps") List<String> completedSteps,
            @JsonProperty("next_step") String nextStep
    ) {}

    /**
     * The booleans are primitives, so they default to false and always appear in the output;
     * MerchantSettingsResponse reuses this section.
     */
    public record StripeSection(
            @JsonProperty("status") String status,
            @JsonProperty("charges_enabled") boolean chargesEnabled,
            @JsonProperty("payouts_enabled") boolean payoutsEnabled,
            @JsonProperty("details_submitted") boolean detailsSubmitted,
            @JsonProperty("default_currency") String defaultCurrency,
            @JsonProperty("requirements_due") List<String> requirementsDue
    ) {}

    /**
     * The two counts are separate fields and are not computed from the operations list here.
     */
    public record SyncSection(
            @JsonProperty("pending_operations") int pendingOperations,
            @JsonProperty("reconciling_operations") int reconcilingOperations,
            @JsonProperty("operations") List<SyncOperationDto> operations
    ) {}

    /**
     * Each operation tracks relay acceptance and backend mirroring as two independent flags.
     * SyncOperationResponse reuses this record as its list element.
     */
    public record SyncOperationDto(
            @JsonProperty("operation_id") String operationId,
            @JsonProperty("resource_type") String resourceType,
            @JsonProperty("status") String status,
            @JsonProperty("relay_accepted") boolean relayAccepted,
            @JsonProperty("backend_mirrored") boolean backendMirrored,
            @JsonProperty("event_id") String eventId
    ) {}

    public record LnbitsSection(
            @JsonProperty("backup_present") boolean backupPresent,
            @JsonProperty("lightning_address") String lightningAddress
    ) {}

    public record PortalCapabilities(
            @JsonProperty("vouchers") boolean vouchers,
            @JsonProperty("dashboard") boolean dashboard,
            @JsonProperty("campaigns") boolean campaigns
    ) {}
}
