package xyz.lanlevio.merchant.domain;

/**
 * How a merchant entered the onboarding flow.
 */
public enum MerchantResumeMode {
    /**
     * This is the mode the onboarding builder uses when none is set.
     */
    NEW,
    UPGRADE_EXISTING
}
