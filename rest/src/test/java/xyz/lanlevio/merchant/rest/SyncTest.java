/*
 * Tests the merchant sync routes for listing and retrying operations. The operation helper creates
 * a PROFILE operation and then sets its status and relay-accepted flag. Retry is expected to
 * reconcile relay-accepted operations whose event can be found locally or on the wallet server. It
 * records EVENT_NOT_MIRRORED for an operation whose event cannot be found, and it counts another
 * attempt for one the relay never accepted.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;

import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

class SyncTest extends MerchantTestSupport {

    @Autowired
    private MerchantSyncPort syncPort;

    /**
     * The create call is followed by updateStatus because the status and relay flag a test needs
     * are set only through that second call; the returned object keeps the values from creation.
     */
    private MerchantSyncOperation operation(String pubkey, String eventId, MerchantSyncStatus status, boolean relayAccepted) {
        MerchantSyncOperation op = syncPort.create(pubkey, MerchantSyncResourceType.PROFILE, eventId);
        syncPort.updateStatus(op.operationId(), status, relayAccepted, false);
        return op;
    }

    @Test
    void operationsListsThePendingAndReconcilingOnesWithCounts() throws Exception {
        String pubkey = newPubkey();
        operation(pubkey, "e1", MerchantSyncStatus.PENDING, false);
        operation(pubkey, "e2", MerchantSyncStatus.RECONCILING, true);
        operation(pubkey, "e3", MerchantSyncStatus.SYNCED, true);

        // The SYNCED operation is left out of the list, and statuses are written in lower case.
        mvc.perform(call(HttpMethod.GET, "/api/v1/merchant/sync/operations", pubkey))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.operations[*].status", containsInAnyOrder("pending", "reconciling")))
                .andExpect(jsonPath("$.pending_count").value(1))
                .andExpect(jsonPath("$.reconciling_count").value(1));
    }

    @Test
    void retryReconcilesMirroredEventsAndRecordsTheRest() throws Exception {
        String pubkey = newPubkey();
        // Storing this event is what lets the first operation below reach SYNCED.
        String mirrored = storeEvent(pubkey, 0, List.of(), "{}").id();
        MerchantSyncOperation found = operation(pubkey, mirrored, MerchantSyncStatus.RECONCILING, true);
        MerchantSyncOperation missing = operation(pubkey, newPubkey(), MerchantSyncStatus.RECONCILING, true);
        // It points at the same stored event, yet it is PENDING and not relay-accepted, so retry
        // only counts an attempt.
        MerchantSyncOperation unaccepted = operation(pubkey, mirrored, MerchantSyncStatus.PENDING, false);
        // Held by the wallet service alone, as after a restart of this instance.
        NostrEventDto walletOnly = new NostrEventDto(newPubkey(), pubkey, 1L, 1, List.of(), "", null);
        // The event is posted only to the wallet server's events route, so reconciling it depends
        // on the wallet lookup.
        new RestTemplate().postForEntity(STAND_INS.wallet().baseUrl() + "/api/v1/nostr/events", walletOnly, Void.class);
        MerchantSyncOperation remote = operation(pubkey, walletOnly.id(), MerchantSyncStatus.RECONCILING, true);

        // All four operations are retried; found and remote become SYNCED, which leaves missing
        // and unaccepted as the two still pending.
        mvc.perform(call(HttpMethod.POST, "/api/v1/merchants/sync/retry", pubkey))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.retried").value(4))
                .andExpect(jsonPath("$.total_pending").value(2));

        MerchantSyncOperation synced = syncPort.findById(found.operationId()).orElseThrow();
        assertThat(synced.status()).isEqualTo(MerchantSyncStatus.SYNCED);
        // Beyond its status, the reconciled operation is expected to report itself fully synced.
        assertThat(synced.isFullySynced()).isTrue();
        assertThat(syncPort.findById(remote.operationId()).orElseThrow().status()).isEqualTo(MerchantSyncStatus.SYNCED);
        assertThat(syncPort.findById(missing.operationId()).orElseThrow().lastErrorCode()).isEqualTo("EVENT_NOT_MIRRORED");
        assertThat(syncPort.findById(unaccepted.operationId()).orElseThrow().retryCount()).isEqualTo(1);
    }
}
