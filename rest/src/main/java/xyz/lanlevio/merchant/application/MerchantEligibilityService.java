package xyz.lanlevio.merchant.application;

import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.merchant.api.port.MerchantEligibilityPort;
import xyz.lanlevio.merchant.api.port.MerchantOnboardingPort;
import xyz.lanlevio.merchant.domain.MerchantOnboardingState;

/**
 * A merchant is eligible once onboarding is completed, when its profile says merchant true, or when
 * it has an active merchant profile.
 */
public class MerchantEligibilityService implements MerchantEligibilityPort {

    private final MerchantOnboardingPort onboardingPort;
    private final ProfilePort profilePort;

    /**
     * The profile port reads through the same NostrQueryPort, so the port is not kept here.
     */
    public MerchantEligibilityService(MerchantOnboardingPort onboardingPort,
                                      ProfilePort profilePort,
                                      NostrQueryPort nostrQueryPort) {
        this.onboardingPort = onboardingPort;
        this.profilePort = profilePort;
    }

    @Override
    public boolean isMerchantEligible(String pubkey) {
        return onboardingPort.findByPubkey(pubkey).map(MerchantOnboardingState::isCompleted).orElse(false)
                || profilePort.getProfile(pubkey).join().map(p -> Boolean.TRUE.equals(p.merchant())).orElse(false)
                || profilePort.getMerchantProfile(pubkey).join().map(MerchantProfile::active).orElse(false);
    }
}
