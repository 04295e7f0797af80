/*
 * Publishes a merchant's signed event to a relay and stores it in the local Nostr query store and,
 * when one is configured, a remote store. Each attempt is tracked as a sync operation.
 * publishAndTrack creates the operation, marks it SYNCING and then tries each destination in turn.
 * A failure at one step is logged and never stops the later steps. The final status depends only
 * on whether the relay accepted the event and whether the local store kept it; the remote store's
 * result changes only the logs.
 */
package xyz.lanlevio.merchant.rest.adapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest;
import xyz.lanlevio.merchant.api.port.MerchantRelayPublishPort;
import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

public class MerchantRelayPublishAdapter implements MerchantRelayPublishPort {

    private static final Logger log = LoggerFactory.getLogger(MerchantRelayPublishAdapter.class);

    private final RelayPublisher relayPublisher;
    private final NostrQueryPort nostrQueryPort;
    private final MerchantSyncPort syncPort;
    private final RemoteEventStore remoteEventStore;

    public MerchantRelayPublishAdapter(RelayPublisher relayPublisher,
                                       NostrQueryPort nostrQueryPort,
                                       MerchantSyncPort syncPort) {
        // With this constructor the remote store is null, so the remote step in publishAndTrack is
        // skipped.
        this(relayPublisher, nostrQueryPort, syncPort, null);
    }

    public MerchantRelayPublishAdapter(RelayPublisher relayPublisher,
                                       NostrQueryPort nostrQueryPort,
                                       MerchantSyncPort syncPort,
                                       RemoteEventStore remoteEventStore) {
        this.relayPublisher = relayPublisher;
        this.nostrQueryPort = nostrQueryPort;
        this.syncPort = syncPort;
        this.remoteEventStore = remoteEventStore;
    }

    @Override
    public MerchantSyncOperation publishAndTrack(String merchantPubkey,
                                                  OnboardingStepRequest.SignedEventEnvelope event,
                                                  MerchantSyncResourceType resourceType) {

        // The pubkey and event id pass through truncate, so long hex values appear shortened in
        // the logs.
        log.info("merchant_relay_publish start pubkey={} resource={} event_id={}",
                truncate(merchantPubkey), resourceType, truncate(event.id()));

        // Create sync operation
        MerchantSyncOperation syncOp = syncPort.create(merchantPubkey, resourceType, event.id());
        String operationId = syncOp.operationId();

        // These two flags are the only inputs to the final status and are also persisted with it.
        boolean relayAccepted = false;
        boolean localStored = false;

        // Try to publish to relay
        try {
            // The status update is inside the try, so an exception here is also treated as a relay
            // failure and recorded as RELAY_PUBLISH_FAILED.
            syncPort.updateStatus(operationId, MerchantSyncStatus.SYNCING, false, false);
            relayPublisher.publish(event);
            relayAccepted = true;
            log.info("merchant_relay_publish relay_accepted operation_id={} event_id={}",
                    operationId, truncate(event.id()));
        } catch (Exception e) {
            log.warn("merchant_relay_publish relay_failed operation_id={} error={}",
                    operationId, e.getMessage());
            // Only relay failures are recorded as errors on the operation; local and remote store
            // failures are only logged.
            syncPort.recordError(operationId, "RELAY_PUBLISH_FAILED", e.getMessage());
        }

        // Store in local cache
        var eventDto = new NostrEventDto(
                event.id(),
                event.pubkey(),
                event.createdAt(),
                event.kind(),
                event.tags(),
                event.content(),
                event.sig());
        try {
            // The event is stored locally even when the relay rejected it, so a FAILED operation
            // can still have its event in the local store.
            nostrQueryPort.storeEvent(eventDto);
            localStored = true;
        } catch (Exception e) {
            log.warn("merchant_relay_publish local_store_failed operation_id={} error={}",
                    operationId, e.getMessage());
            // Local store failure is non-fatal
        }

        // Store in remote event store if configured
        if (remoteEventStore != null) {
            try {
                // A remote store failure leaves relayAccepted and localStored unchanged, so it
                // never affects the final status.
                remoteEventStore.store(eventDto);
                log.info("merchant_relay_publish remote_store_ok operation_id={}", operationId);
            } catch (Exception e) {
                log.warn("merchant_relay_publish remote_store_failed operation_id={} error={}",
                        operationId, e.getMessage());
            }
        }

        // Determine final status
        MerchantSyncStatus finalStatus;
        // Relay accepted and stored locally gives SYNCED. Relay accepted but not stored locally
        // gives RECONCILING. Relay rejected gives FAILED, even if the local store succeeded.
        if (relayAccepted && localStored) {
            finalStatus = MerchantSyncStatus.SYNCED;
        } else if (relayAccepted) {
            finalStatus = MerchantSyncStatus.RECONCILING;
        } else {
            finalStatus = MerchantSyncStatus.FAILED;
        }

        // The caller then gets the operation reloaded by id; if the lookup finds nothing, it gets
        // the object from create, which does not show the SYNCING or final status.
        syncPort.updateStatus(operationId, finalStatus, relayAccepted, localStored);

        log.info("merchant_relay_publish complete operation_id={} status={} relay={} local_stored={}",
                operationId, finalStatus, relayAccepted, localStored);

        // Return updated operation
        return syncPort.findById(operationId)
                .orElse(syncOp);
    }

    private String truncate(String s) {
        // Only strings longer than 16 characters are cut, to their first 8 plus "...". A
        // 64-character id becomes 11 characters, while a 16-character value or null is returned
        // unchanged.
        return s != null && s.length() > 16 ? s.substring(0, 8) + "..." : s;
    }

    /**
     * Functional interface for relay publishing.
     */
    @FunctionalInterface
    public interface RelayPublisher {
        /**
         * Any exception thrown here makes publishAndTrack treat the event as rejected by the
         * relay.
         */
        void publish(OnboardingStepRequest.SignedEventEnvelope event);
    }

    /**
     * Optional remote event store.
     */
    @FunctionalInterface
    public interface RemoteEventStore {
        /**
         * Exceptions from this method are caught and logged by publishAndTrack.
         */
        void store(NostrEventDto eventDto);
    }
}
