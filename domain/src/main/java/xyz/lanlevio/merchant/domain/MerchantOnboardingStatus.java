package xyz.lanlevio.merchant.domain;

/**
 * Current onboarding status for a merchant.
 */
public enum MerchantOnboardingStatus {
    /**
     * This is the status the onboarding builder assigns when none is set.
     */
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED
}
