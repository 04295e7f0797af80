package xyz.lanlevio.merchant.api.port;

/**
 * Port for checking whether a pubkey is eligible to act as a merchant.
 */
public interface MerchantEligibilityPort {

    /**
     * Gives a yes/no answer only, with no reason for ineligibility.
     */
    boolean isMerchantEligible(String pubkey);
}
