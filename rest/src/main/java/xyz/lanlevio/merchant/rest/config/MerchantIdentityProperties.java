package xyz.lanlevio.merchant.rest.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for merchant identity management.
 *
 * <p>
 * These properties configure identity-related constants used across
 * the merchant application, including NIP-05 domains and service URLs.
 * </p>
 */
@ConfigurationProperties(prefix = "merchant")
public class MerchantIdentityProperties {

    /**
     * The nested objects are final with getters only. Spring binds merchant.identity.* and
     * merchant.lightning.* into these existing instances, so no setters are needed for them.
     */
    private final Identity identity = new Identity();
    private final Lightning lightning = new Lightning();

    public Identity getIdentity() {
        return identity;
    }

    public Lightning getLightning() {
        return lightning;
    }

    /**
     * Identity-related configuration properties.
     */
    public static class Identity {
        /**
         * The NIP-05 domain used for merchant identity verification.
         */
        private String nip05Domain = "shop.example";

        /**
         * The Bottin service base URL.
         * Default: "http://localhost:8085"
         */
        private String bottinBaseUrl = "http://localhost:8085";

        public String getNip05Domain() {
            return nip05Domain;
        }

        public void setNip05Domain(String nip05Domain) {
            this.nip05Domain = nip05Domain;
        }

        public String getBottinBaseUrl() {
            return bottinBaseUrl;
        }

        public void setBottinBaseUrl(String bottinBaseUrl) {
            this.bottinBaseUrl = bottinBaseUrl;
        }
    }

    /**
     * Lightning address configuration properties.
     */
    public static class Lightning {
        /**
         * The hosted Lightning domain for merchant receive addresses.
         */
        private String hostedDomain = "lnbits.shop.example";

        public String getHostedDomain() {
            return hostedDomain;
        }

        public void setHostedDomain(String hostedDomain) {
            this.hostedDomain = hostedDomain;
        }
    }

    @Override
    public String toString() {
        // Reads the nested classes' private fields directly, which Java allows within one
        // top-level class. It prints only these three values.
        return "MerchantIdentityProperties{" +
                "identity.nip05Domain='" + identity.nip05Domain + '\'' +
                ", identity.bottinBaseUrl='" + identity.bottinBaseUrl + '\'' +
                ", lightning.hostedDomain='" + lightning.hostedDomain + '\'' +
                '}';
    }
}
