/*
 * Checks that the scheduled reconciliation job moves a RECONCILING sync operation to SYNCED once
 * its event is stored, and that it runs under the shedlock row named merchant-reconciliation. The
 * test loops until the operation is SYNCED or 10 s pass, releasing the lock on each turn so the
 * job can run again. DirtiesContext drops this context afterwards, so the 200 ms interval set here
 * does not carry into other test classes.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

/**
 * A 200 ms interval gives the job many ticks inside the 10 s deadline below.
 */
@SpringBootTest(properties = "merchant.reconciliation.interval-ms=200")
@DirtiesContext
class ReconciliationJobTest {

    @Autowired
    private MerchantSyncPort syncPort;

    @Autowired
    private NostrQueryPort nostrQueryPort;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void scheduledJobReconcilesEveryMerchantUnderTheLock() throws Exception {
        // The start time is taken from the database clock in UTC, so the later comparison with
        // locked_at does not depend on the test machine's clock.
        Timestamp start = jdbc.queryForObject("SELECT timezone('utc', CURRENT_TIMESTAMP)", Timestamp.class);
        String pubkey = MerchantTestSupport.newPubkey();
        String eventId = MerchantTestSupport.newPubkey();
        // Storing the event first is what lets the job find it and mark the operation SYNCED.
        nostrQueryPort.storeEvent(new NostrEventDto(eventId, pubkey, 1, 0, List.of(), "{}", null));
        String operationId = syncPort.create(pubkey, MerchantSyncResourceType.PROFILE, eventId).operationId();
        // The third argument marks the operation relay-accepted, as SyncTest's helper does.
        syncPort.updateStatus(operationId, MerchantSyncStatus.RECONCILING, true, false);

        long deadline = System.currentTimeMillis() + 10_000;
        while (syncPort.findById(operationId).orElseThrow().status() != MerchantSyncStatus.SYNCED
                && System.currentTimeMillis() < deadline) {
            // Frees the lock that a run holds for at least 30 s, so that the next tick may take it.
            jdbc.update("UPDATE shedlock SET lock_until = locked_at WHERE name = 'merchant-reconciliation'");
            Thread.sleep(100);
        }

        assertThat(syncPort.findById(operationId).orElseThrow().status()).isEqualTo(MerchantSyncStatus.SYNCED);
        // A locked_at later than the start shows that a run took the lock during this test; the
        // one second of slack allows for rounding between the two timestamps.
        assertThat(jdbc.queryForObject("SELECT locked_at > CAST(? AS timestamp) - interval '1 second'"
                + " FROM shedlock WHERE name = 'merchant-reconciliation'", Boolean.class, start)).isTrue();
    }
}
