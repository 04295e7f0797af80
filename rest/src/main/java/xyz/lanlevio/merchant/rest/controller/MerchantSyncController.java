/*
 * Serves the authenticated merchant's sync operations over two equivalent base paths. Each handler
 * first resolves the merchant's public key, logs only a shortened form of it, and scopes every
 * port or use-case call to that key. Reading runs one port query whose result is both mapped to
 * DTOs and tallied by status. Retrying runs the reconcile use case, then queries the port again so
 * the reported backlog reflects the state after reconciliation.
 */
package xyz.lanlevio.merchant.rest.controller;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.merchant.api.dto.MerchantBootstrapResponse;
import xyz.lanlevio.merchant.api.dto.SyncOperationResponse;
import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.application.ReconcileMerchantSyncUseCase;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

/**
 * Exposes sync operation status for the authenticated merchant.
 */
@RestController
@RequestMapping({"/api/v1/merchant/sync", "/api/v1/merchants/sync"})
public class MerchantSyncController {

    private static final Logger log = LoggerFactory.getLogger(MerchantSyncController.class);

    private final MerchantSyncPort syncPort;

    private final ReconcileMerchantSyncUseCase reconcileUseCase;

    public MerchantSyncController(MerchantSyncPort syncPort,
                                   ReconcileMerchantSyncUseCase reconcileUseCase) {
        this.syncPort = syncPort;
        this.reconcileUseCase = reconcileUseCase;
    }

    @GetMapping("/operations")
    public SyncOperationResponse getOperations() {
        String pubkey = MerchantAuth.requirePubkey();
        // The key goes through truncate so that full keys do not reach the logs.
        log.info("merchant_sync_operations pubkey={}", truncate(pubkey));

        // This one result feeds the DTO list and both counts, so all three values describe the
        // same snapshot.
        List<MerchantSyncOperation> ops = syncPort.findPendingOrReconciling(pubkey);

        // Enum names are lower-cased for the response, so a status of RECONCILING is sent as
        // "reconciling".
        List<MerchantBootstrapResponse.SyncOperationDto> dtos = ops.stream()
                .map(op -> new MerchantBootstrapResponse.SyncOperationDto(
                        op.operationId(),
                        op.resourceType().name().toLowerCase(),
                        op.status().name().toLowerCase(),
                        op.relayAccepted(),
                        op.backendMirrored(),
                        op.eventId()
                ))
                .toList();

        // SYNCING is counted as pending. An operation with any status other than these three still
        // appears in the list but is in neither count.
        int pending = (int) ops.stream()
                .filter(o -> o.status() == MerchantSyncStatus.PENDING
                        || o.status() == MerchantSyncStatus.SYNCING)
                .count();
        int reconciling = (int) ops.stream()
                .filter(o -> o.status() == MerchantSyncStatus.RECONCILING)
                .count();

        return new SyncOperationResponse(dtos, pending, reconciling);
    }

    /**
     * Retry reconciliation of sync operations for the authenticated merchant.
     *
     * @return map with {@code retried} (count reported by the reconcile use case) and
     *         {@code total_pending} (pending or reconciling operations after retry)
     */
    @PostMapping("/retry")
    public Map<String, Object> retryReconciliation() {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_sync_retry pubkey={}", truncate(pubkey));

        // Reconcile must run before the re-query below; otherwise total_pending would report the
        // backlog from before the retry.
        int retried = reconcileUseCase.reconcileForMerchant(pubkey);
        // Re-query post-reconcile to count all pending/reconciling operations
        int totalPending = syncPort.findPendingOrReconciling(pubkey).size();

        log.info("merchant_sync_retry_complete pubkey={} retried={}", truncate(pubkey), retried);
        return Map.of("retried", retried, "total_pending", totalPending);
    }

    private String truncate(String pubkey) {
        // Keys longer than 16 characters keep their first 8 plus "...", so a 64-character key logs
        // as 11 characters. Null and keys of 16 or fewer characters are returned unchanged.
        return (pubkey != null && pubkey.length() > 16) ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
