package xyz.lanlevio.merchant.domain;

/**
 * Normalized Stripe linkage states for a merchant.
 */
public enum MerchantStripeStatus {
    NOT_CONNECTED,
    ONBOARDING_IN_PROGRESS,
    DETAILS_SUBMITTED,
    CHARGES_ENABLED,
    PAYOUTS_ENABLED,
    RESTRICTED,
    /**
     * effectiveStatus never returns this value.
     */
    DISCONNECTED
}
