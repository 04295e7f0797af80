package xyz.lanlevio.merchant.application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

/**
 * An operation that a relay accepted becomes SYNCED once its event is found in the Nostr store; any
 * other has the miss recorded and stays pending for the next pass.
 */
public class ReconcileMerchantSyncUseCase {

    private static final Logger log = LoggerFactory.getLogger(ReconcileMerchantSyncUseCase.class);

    private final MerchantSyncPort syncPort;
    private final NostrQueryPort nostrQueryPort;

    public ReconcileMerchantSyncUseCase(MerchantSyncPort syncPort, NostrQueryPort nostrQueryPort) {
        this.syncPort = syncPort;
        this.nostrQueryPort = nostrQueryPort;
    }

    /**
     * Returns how many operations were processed, reconciled or not.
     */
    public int reconcileForMerchant(String pubkey) {
        int processed = 0;
        for (MerchantSyncOperation op : syncPort.findPendingOrReconciling(pubkey)) {
            if (!op.relayAccepted()) {
                syncPort.recordError(op.operationId(), "RELAY_NOT_ACCEPTED", "No relay has accepted the event yet");
            } else if (op.eventId() == null || nostrQueryPort.findById(op.eventId()).isEmpty()) {
                syncPort.recordError(op.operationId(), "EVENT_NOT_MIRRORED", "Event not found in the Nostr store");
            } else {
                syncPort.updateStatus(op.operationId(), MerchantSyncStatus.SYNCED, true, true);
                log.info("merchant_reconcile synced operation_id={}", op.operationId());
            }
            processed++;
        }
        return processed;
    }

    public int reconcileAll() {
        int processed = 0;
        for (String pubkey : syncPort.findMerchantsWithPendingOperations()) {
            processed += reconcileForMerchant(pubkey);
        }
        return processed;
    }
}
