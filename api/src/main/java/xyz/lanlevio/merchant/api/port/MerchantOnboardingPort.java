package xyz.lanlevio.merchant.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.merchant.domain.MerchantOnboardingState;
import xyz.lanlevio.merchant.domain.MerchantOnboardingStep;
import xyz.lanlevio.merchant.domain.MerchantResumeMode;

/**
 * Port for merchant onboarding state management.
 */
public interface MerchantOnboardingPort {

    Optional<MerchantOnboardingState> findByPubkey(String pubkey);

    MerchantOnboardingState startOnboarding(String pubkey, MerchantResumeMode resumeMode);

    MerchantOnboardingState completeStep(String pubkey, MerchantOnboardingStep step);

    MerchantOnboardingState markCompleted(String pubkey);

    /**
     * Takes the full completed-step list and the next step in one call and returns nothing,
     * unlike the other mutators here, which return the state.
     */
    void updateCompletedSteps(String pubkey, List<MerchantOnboardingStep> completedSteps, MerchantOnboardingStep nextStep);
}
