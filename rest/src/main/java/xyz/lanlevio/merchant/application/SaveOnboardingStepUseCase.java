package xyz.lanlevio.merchant.application;

import xyz.lanlevio.merchant.api.port.MerchantOnboardingPort;

/**
 * Built by MerchantConfiguration; the onboarding controller marks steps through the port itself.
 */
public class SaveOnboardingStepUseCase {

    private final MerchantOnboardingPort onboardingPort;

    public SaveOnboardingStepUseCase(MerchantOnboardingPort onboardingPort) {
        this.onboardingPort = onboardingPort;
    }
}
