package xyz.lanlevio.merchant.domain;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Tracks where a merchant is inside the guided onboarding flow.
 *
 * @param merchantPubkey    merchant identity
 * @param status            current onboarding status
 * @param completedSteps    ordered list of finished steps
 * @param nextStep          next step the UI should surface
 * @param resumeMode        whether the flow started from a new or existing identity
 * @param startedAt         when onboarding started
 * @param completedAt       when onboarding completed, if finished
 * @param updatedAt         last update timestamp
 */
public record MerchantOnboardingState(
        String merchantPubkey,
        MerchantOnboardingStatus status,
        List<MerchantOnboardingStep> completedSteps,
        MerchantOnboardingStep nextStep,
        MerchantResumeMode resumeMode,
        Instant startedAt,
        Instant completedAt,
        Instant updatedAt
) {
    /**
     * Pubkey and status are required. A null step list becomes an empty list so callers can
     * iterate without a null check. A non-null list is kept as passed.
     */
    public MerchantOnboardingState {
        Objects.requireNonNull(merchantPubkey, "merchantPubkey");
        Objects.requireNonNull(status, "status");
        if (completedSteps == null) {
            completedSteps = List.of();
        }
    }

    /**
     * Only the status decides this; completedAt is not checked.
     */
    public boolean isCompleted() {
        return status == MerchantOnboardingStatus.COMPLETED;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults describe a fresh flow: NOT_STARTED, no completed steps, next step IDENTITY, mode
     * NEW. The pubkey has no default, so build() throws NullPointerException until it is set.
     * Passing status(null) also fails at build().
     */
    public static final class Builder {
        private String merchantPubkey;
        private MerchantOnboardingStatus status = MerchantOnboardingStatus.NOT_STARTED;
        private List<MerchantOnboardingStep> completedSteps = List.of();
        private MerchantOnboardingStep nextStep = MerchantOnboardingStep.IDENTITY;
        private MerchantResumeMode resumeMode = MerchantResumeMode.NEW;
        private Instant startedAt;
        private Instant completedAt;
        private Instant updatedAt;

        public Builder merchantPubkey(String v) {
            this.merchantPubkey = v;
            return this;
        }

        public Builder status(MerchantOnboardingStatus v) {
            this.status = v;
            return this;
        }

        /**
         * Null is accepted here; the constructor turns it into an empty list.
         */
        public Builder completedSteps(List<MerchantOnboardingStep> v) {
            this.completedSteps = v;
            return this;
        }

        public Builder nextStep(MerchantOnboardingStep v) {
            this.nextStep = v;
            return this;
        }

        public Builder resumeMode(MerchantResumeMode v) {
            this.resumeMode = v;
            return this;
        }

        public Builder startedAt(Instant v) {
            this.startedAt = v;
            return this;
        }

        public Builder completedAt(Instant v) {
            this.completedAt = v;
            return this;
        }

        public Builder updatedAt(Instant v) {
            this.updatedAt = v;
            return this;
        }

        public MerchantOnboardingState build() {
            return new MerchantOnboardingState(
                    merchantPubkey,
                    status,
                    completedSteps,
                    nextStep,
                    resumeMode,
                    startedAt,
                    completedAt,
                    updatedAt);
        }
    }
}
