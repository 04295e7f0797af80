package xyz.lanlevio.merchant.domain;

/**
 * Resources whose synchronization is tracked for a merchant.
 */
public enum MerchantSyncResourceType {
    /**
     * Stripe has no entry, so Stripe state cannot be tracked as a sync operation.
     */
    PROFILE,
    MERCHANT_PROFILE,
    SETTINGS,
    LNBITS,
    RELAY_LIST
}
