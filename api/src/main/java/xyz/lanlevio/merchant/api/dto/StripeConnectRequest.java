/*
 * Two URLs a client sends when requesting Stripe Connect onboarding, under snake_case keys.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public record StripeConnectRequest(
        @JsonProperty("return_url") String returnUrl,
        @JsonProperty("refresh_url") String refreshUrl
) {}
