/*
 * Merchant-facing Stripe status carrying the same account fields as StripeConnectStatus, minus the
 * merchant pubkey and the onboarding-complete flag.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Null strings and lists, such as an absent onboarding_url, are left out of the JSON, while the
 * three booleans always appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StripeStatusResponse(
        @JsonProperty("status") String status,
        @JsonProperty("stripe_account_id") String stripeAccountId,
        @JsonProperty("charges_enabled") boolean chargesEnabled,
        @JsonProperty("payouts_enabled") boolean payoutsEnabled,
        @JsonProperty("details_submitted") boolean detailsSubmitted,
        @JsonProperty("default_currency") String defaultCurrency,
        @JsonProperty("requirements_due") List<String> requirementsDue,
        @JsonProperty("onboarding_url") String onboardingUrl
) {}
