package xyz.lanlevio.merchant.api.port;

import xyz.lanlevio.merchant.api.dto.StripeConnectStatus;

/**
 * Port for interacting with the Stripe Connect API.
 */
public interface StripeConnectClientPort {

    StripeConnectStatus createOrResume(String pubkey, String email, String country);

    StripeConnectStatus refresh(String pubkey, String accountId, String refreshUrl);

    /**
     * Keyed by pubkey alone, while refresh also needs the account id and a refresh URL.
     */
    StripeConnectStatus getStatus(String pubkey);

    void disconnect(String pubkey);
}
