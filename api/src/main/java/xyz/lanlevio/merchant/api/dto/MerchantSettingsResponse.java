/*
 * Settings view returned to a merchant. It shares the LNbits, Stripe and sync section shapes with
 * the bootstrap response but carries the fuller onboarding status, which includes timestamps.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Null top-level components are omitted from the JSON; the nested records keep their own inclusion
 * behaviour.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MerchantSettingsResponse(
        @JsonProperty("profile") JsonNode profile,
        @JsonProperty("merchant_profile") JsonNode merchantProfile,
        @JsonProperty("private_settings") JsonNode privateSettings,
        @JsonProperty("relay_list") JsonNode relayList,
        @JsonProperty("lnbits") MerchantBootstrapResponse.LnbitsSection lnbits,
        @JsonProperty("onboarding") OnboardingStatusResponse onboarding,
        @JsonProperty("stripe") MerchantBootstrapResponse.StripeSection stripe,
        @JsonProperty("sync") MerchantBootstrapResponse.SyncSection sync
) {
}
