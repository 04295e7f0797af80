package xyz.lanlevio.merchant.domain;

/**
 * Synchronization lifecycle states for merchant-state-layer operations.
 */
public enum MerchantSyncStatus {
    /**
     * The bootstrap view counts PENDING and SYNCING as in flight and RECONCILING separately.
     */
    PENDING,
    SYNCING,
    RECONCILING,
    SYNCED,
    RETRYING,
    FAILED
}
