/*
 * Final onboarding submission: a backup confirmation flag plus the profile and merchant profile,
 * each as raw JSON with an optional signed-event envelope.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record OnboardingCompleteRequest(
        @JsonProperty("backup_confirmed") boolean backupConfirmed,
        @JsonProperty("profile") JsonNode profile,
        @JsonProperty("profile_signed_event") OnboardingStepRequest.SignedEventEnvelope profileSignedEvent,
        @JsonProperty("merchant_profile") JsonNode merchantProfile,
        @JsonProperty("merchant_profile_signed_event") OnboardingStepRequest.SignedEventEnvelope merchantProfileSignedEvent
) {
}
