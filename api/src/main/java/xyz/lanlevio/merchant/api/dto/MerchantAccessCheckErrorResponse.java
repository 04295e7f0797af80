/*
 * Error payload that pairs a stable machine-readable code with a human-readable message for a
 * refused merchant-portal access check.
 */
package xyz.lanlevio.merchant.api.dto;

public record MerchantAccessCheckErrorResponse(
        String code,
        String message
) {
    public static final String MERCHANT_PROFILE_REQUIRED = "MERCHANT_PROFILE_REQUIRED";

    /**
     * Builds a new instance on each call, with the constant code and a fixed English message.
     */
    public static MerchantAccessCheckErrorResponse notMerchantEligible() {
        return new MerchantAccessCheckErrorResponse(
                MERCHANT_PROFILE_REQUIRED,
                "Only merchant identities can access the merchant portal"
        );
    }
}
