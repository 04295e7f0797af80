/*
 * Gathers a merchant's profile maps, onboarding and Stripe state and queued sync operations into
 * one immutable value, with counts by sync status and an imported-state check.
 */
package xyz.lanlevio.merchant.domain;

import java.util.List;
import java.util.Map;

public record MerchantBootstrapView(
        String pubkey,
        Map<String, Object> profile,
        Map<String, Object> merchantProfile,
        Map<String, Object> privateSettings,
        Map<String, Object> relayList,
        MerchantOnboardingState onboarding,
        MerchantStripeAccount stripe,
        List<MerchantSyncOperation> pendingSyncOperations,
        boolean lnbitsBackupPresent,
        String lightningAddress) {

    /**
     * Counts PENDING and SYNCING operations together; a null list yields zero, and RECONCILING
     * ones are counted separately below.
     */
    public int pendingOperationCount() {
        return pendingSyncOperations == null
                ? 0
                : (int) pendingSyncOperations.stream().filter(op -> op.status() == MerchantSyncStatus.PENDING || op.status() == MerchantSyncStatus.SYNCING).count();
    }

    public int reconcilingOperationCount() {
        return pendingSyncOperations == null
                ? 0
                : (int) pendingSyncOperations.stream().filter(op -> op.status() == MerchantSyncStatus.RECONCILING).count();
    }

    /**
     * Empty maps count as absent; relayList, onboarding and lightningAddress are ignored, so a
     * view holding only a relay list gives false.
     */
    public boolean hasImportedState() {
        return (profile != null && !profile.isEmpty())
                || (merchantProfile != null && !merchantProfile.isEmpty())
                || (privateSettings != null && !privateSettings.isEmpty())
                || lnbitsBackupPresent
                || stripe != null;
    }
}
