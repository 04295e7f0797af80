/*
 * Partial settings update in which each of five sections (profile, merchant profile, private
 * settings, LNbits, relay list) travels as raw JSON paired with an optional signed-event envelope.
 * The envelope shape comes from OnboardingStepRequest, and an idempotency key accompanies the
 * request.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The annotation affects writing only, where unset sections are dropped. When the request is read,
 * a missing key leaves its component null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MerchantSettingsUpdateRequest(
        @JsonProperty("idempotency_key") String idempotencyKey,
        @JsonProperty("profile") JsonNode profile,
        @JsonProperty("profile_signed_event") OnboardingStepRequest.SignedEventEnvelope profileSignedEvent,
        @JsonProperty("merchant_profile") JsonNode merchantProfile,
        @JsonProperty("merchant_profile_signed_event") OnboardingStepRequest.SignedEventEnvelope merchantProfileSignedEvent,
        @JsonProperty("private_settings") JsonNode privateSettings,
        @JsonProperty("private_settings_signed_event") OnboardingStepRequest.SignedEventEnvelope privateSettingsSignedEvent,
        @JsonProperty("lnbits") JsonNode lnbits,
        @JsonProperty("lnbits_signed_event") OnboardingStepRequest.SignedEventEnvelope lnbitsSignedEvent,
        @JsonProperty("relay_list") JsonNode relayList,
        @JsonProperty("relay_list_signed_event") OnboardingStepRequest.SignedEventEnvelope relayListSignedEvent
) {
}
