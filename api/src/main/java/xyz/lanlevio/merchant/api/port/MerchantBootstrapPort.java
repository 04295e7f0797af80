package xyz.lanlevio.merchant.api.port;

import xyz.lanlevio.merchant.domain.MerchantBootstrapView;

/**
 * Port for building the merchant bootstrap view.
 */
public interface MerchantBootstrapPort {

    /**
     * Builds the merchant's whole bootstrap view from the pubkey alone.
     */
    MerchantBootstrapView bootstrap(String pubkey);
}
