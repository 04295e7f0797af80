// Stand-in for the identity library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.identity.domain;

import java.util.List;
import java.util.Set;

public record MerchantProfile(boolean active, List<String> categories, String storeDescription, String location,
                              String operatingHours, Set<String> paymentMethods, Integer denominationCents,
                              String voucherUnit, Integer voucherDecimals, Integer voucherValidityDays) {}
