package xyz.lanlevio.merchant.domain;

import java.time.Instant;
import java.util.Objects;

/**
 * Merchant-linked Stripe account state.
 *
 * @param merchantPubkey     merchant identity
 * @param stripeAccountId    Stripe Connect account ID
 * @param onboardingComplete whether onboarding via Stripe Connect is complete
 * @param chargesEnabled     whether the account can accept charges
 * @param payoutsEnabled     whether the account can receive payouts
 * @param detailsSubmitted   whether the user has submitted their details
 * @param defaultCurrency    default currency of the account
 * @param requirementsDue    JSON array of requirement keys due
 * @param createdAt          when this record was first created
 * @param updatedAt          last status update timestamp
 */
public record MerchantStripeAccount(
        String merchantPubkey,
        String stripeAccountId,
        boolean onboardingComplete,
        boolean chargesEnabled,
        boolean payoutsEnabled,
        boolean detailsSubmitted,
        String defaultCurrency,
        String requirementsDue,
        Instant createdAt,
        Instant updatedAt
) {
    /**
     * Only the pubkey is required. A record with no account ID is allowed and reports
     * NOT_CONNECTED.
     */
    public MerchantStripeAccount {
        Objects.requireNonNull(merchantPubkey, "merchantPubkey");
    }

    /**
     * Checks run in priority order, and the first match wins. An account with payouts enabled and
     * requirements still due reports PAYOUTS_ENABLED, not RESTRICTED. onboardingComplete is not
     * consulted, and DISCONNECTED is never returned.
     */
    public MerchantStripeStatus effectiveStatus() {
        if (stripeAccountId == null) {
            return MerchantStripeStatus.NOT_CONNECTED;
        }
        if (payoutsEnabled) {
            return MerchantStripeStatus.PAYOUTS_ENABLED;
        }
        if (chargesEnabled) {
            return MerchantStripeStatus.CHARGES_ENABLED;
        }
        // Null, blank or the exact text "[]" mean nothing is due. Any other text, including "[ ]"
        // with a space, counts as RESTRICTED.
        if (requirementsDue != null && !requirementsDue.isBlank() && !"[]".equals(requirementsDue)) {
            return MerchantStripeStatus.RESTRICTED;
        }
        if (detailsSubmitted) {
            return MerchantStripeStatus.DETAILS_SUBMITTED;
        }
        return MerchantStripeStatus.ONBOARDING_IN_PROGRESS;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * All flags default to false, so a build with only the pubkey set reports NOT_CONNECTED.
     */
    public static final class Builder {
        private String merchantPubkey;
        private String stripeAccountId;
        private boolean onboardingComplete;
        private boolean chargesEnabled;
        private boolean payoutsEnabled;
        private boolean detailsSubmitted;
        private String defaultCurrency;
        private String requirementsDue;
        private Instant createdAt;
        private Instant updatedAt;

        public Builder merchantPubkey(String v) { this.merchantPubkey = v; return this; }
        public Builder stripeAccountId(String v) { this.stripeAccountId = v; return this; }
        public Builder onboardingComplete(boolean v) { this.onboardingComplete = v; return this; }
        public Builder chargesEnabled(boolean v) { this.chargesEnabled = v; return this; }
        public Builder payoutsEnabled(boolean v) { this.payoutsEnabled = v; return this; }
        public Builder detailsSubmitted(boolean v) { this.detailsSubmitted = v; return this; }
        public Builder defaultCurrency(String v) { this.defaultCurrency = v; return this; }
        public Builder requirementsDue(String v) { this.requirementsDue = v; return this; }
        public Builder createdAt(Instant v) { this.createdAt = v; return this; }
        public Builder updatedAt(Instant v) { this.updatedAt = v; return this; }

        public MerchantStripeAccount build() {
            return new MerchantStripeAccount(merchantPubkey, stripeAccountId,
                    onboardingComplete, chargesEnabled, payoutsEnabled,
                    detailsSubmitted, defaultCurrency, requirementsDue,
                    createdAt, updatedAt);
        }
    }
}
