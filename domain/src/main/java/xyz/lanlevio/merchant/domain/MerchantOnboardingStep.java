/*
 * Lists the onboarding steps in flow order, and next() walks that order by ordinal, returning null
 * after REVIEW.
 */
package xyz.lanlevio.merchant.domain;

/**
 * Ordered steps in the merchant onboarding flow.
 */
public enum MerchantOnboardingStep {
    IDENTITY,
    BACKUP,
    BUSINESS,
    ISSUANCE,
    LIGHTNING,
    STRIPE,
    REVIEW;

    public MerchantOnboardingStep next() {
        final MerchantOnboardingStep[] steps = values();
        final int idx = ordinal() + 1;
        return idx < steps.length ? steps[idx] : null;
    }
}
