package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;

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
        String pubkey = MerchantTestSupport.newPubkey();
        String eventId = MerchantTestSupport.newPubkey();
        nostrQueryPort.storeEvent(new NostrEventDto(eventId, pubkey, 1, 0, List.of(), "{}", null));
        String operationId = syncPort.create(pubkey, MerchantSyncResourceType.PROFILE, eventId).operationId();
        syncPort.updateStatus(operationId, MerchantSyncStatus.RECONCILING, true, false);

        // Frees the lock that an earlier run holds for at least 30 s.
        jdbc.update("UPDATE shedlock SET lock_until = locked_at WHERE name = 'merchant-reconciliation'");
        long deadline = System.currentTimeMillis() + 10_000;
        while (syncPort.findById(operationId).orElseThrow().status() != MerchantSyncStatus.SYNCED
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }

        assertThat(syncPort.findById(operationId).orElseThrow().status()).isEqualTo(MerchantSyncStatus.SYNCED);
        assertThat(jdbc.queryForObject("SELECT lock_until > timezone('utc', CURRENT_TIMESTAMP) + interval '20 seconds'"
                + " FROM shedlock WHERE name = 'merchant-reconciliation'", Boolean.class)).isTrue();
    }
}
