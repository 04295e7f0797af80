/*
 * Declares storage for sync operation records, which are created per event, looked up by id or
 * merchant, and changed through status updates or error recording.
 */
package xyz.lanlevio.merchant.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

/**
 * Port for managing merchant sync operations (relay publication tracking and reconciliation).
 */
public interface MerchantSyncPort {

    MerchantSyncOperation create(String pubkey, MerchantSyncResourceType resourceType, String eventId);

    Optional<MerchantSyncOperation> findById(String operationId);

    List<MerchantSyncOperation> findByMerchant(String pubkey);

    List<MerchantSyncOperation> findPendingOrReconciling(String pubkey);

    /**
     * Status and the two delivery flags are written together in one call.
     */
    void updateStatus(String operationId, MerchantSyncStatus status, boolean relayAccepted, boolean backendMirrored);

    void recordError(String operationId, String code, String message);

    /**
     * Returns merchant pubkeys rather than operations, and each can then be passed to
     * findPendingOrReconciling.
     */
    List<String> findMerchantsWithPendingOperations();
}
