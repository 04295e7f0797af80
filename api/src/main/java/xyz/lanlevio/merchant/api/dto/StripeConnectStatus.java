/*
 * Full Stripe Connect account state for a merchant, including its pubkey, an onboarding-complete
 * flag and an onboarding URL. It has no NON_NULL rule, so unlike StripeStatusResponse its null
 * fields are written as JSON null.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record StripeConnectStatus(
        @JsonProperty("merchant_pubkey") String merchantPubkey,
        @JsonProperty("stripe_account_id") String stripeAccountId,
        @JsonProperty("status") String status,
        @JsonProperty("onboarding_complete") boolean onboardingComplete,
        @JsonProperty("charges_enabled") boolean chargesEnabled,
        @JsonProperty("payouts_enabled") boolean payoutsEnabled,
        @JsonProperty("details_submitted") boolean detailsSubmitted,
        @JsonProperty("default_currency") String defaultCurrency,
        @JsonProperty("requirements_due") List<String> requirementsDue,
        @JsonProperty("onboarding_url") String onboardingUrl
) {}
