package xyz.lanlevio.merchant.api.port;

import xyz.lanlevio.merchant.api.dto.StripeConnectStatus;

/**
 * Port for interacting with the Stripe Connect API.
 */
public interface StripeConnectClientPort {

    StripeConnectStatus createOrResume(String pubkey, String returnUrl, String refreshUrl);

    StripeConnectStatus refresh(String pubkey, String returnUrl, String refreshUrl);

    /**
     * Keyed by pubkey alone, while refresh also takes the return and refresh URLs.
     */
    StripeConnectStatus getStatus(String pubkey);

    void disconnect(String pubkey);
}
