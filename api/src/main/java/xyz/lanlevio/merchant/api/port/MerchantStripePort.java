package xyz.lanlevio.merchant.api.port;

import java.util.Optional;

import xyz.lanlevio.merchant.domain.MerchantStripeAccount;

/**
 * Port for Stripe Connect account management.
 */
public interface MerchantStripePort {

    Optional<MerchantStripeAccount> findByPubkey(String pubkey);

    MerchantStripeAccount save(MerchantStripeAccount account);

    /**
     * Takes only the two flags and the requirements still due, keyed by pubkey rather than by
     * account.
     */
    void updateStatus(String pubkey, boolean chargesEnabled, boolean payoutsEnabled, String requirementsDue);

    void deleteByPubkey(String pubkey);
}
