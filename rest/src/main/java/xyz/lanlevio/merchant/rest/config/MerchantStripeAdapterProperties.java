/*
 * Binds merchant.stripe-adapter.base-url to baseUrl, which keeps the localhost default when no
 * property is set.
 */
package xyz.lanlevio.merchant.rest.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where the Stripe Connect adapter answers, under merchant.stripe-adapter.
 */
@ConfigurationProperties(prefix = "merchant.stripe-adapter")
public class MerchantStripeAdapterProperties {

    private String baseUrl = "http://localhost:8086";

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
