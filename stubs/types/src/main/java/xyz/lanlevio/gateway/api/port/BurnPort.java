// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.port;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;
import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;
import xyz.lanlevio.gateway.api.dto.burn.RetryBurnResponse;

public interface BurnPort {

    void createBurnIntent(String voucherId, String mintUrl, long amount, String currency, String merchantPubkey);

    BurnResult executeBurn(String burnId);

    List<BurnTransactionDto> getBurnTransactions(String voucherId);

    BurnStatus getBurnStatus(String voucherId);

    RetryBurnResponse retryBurn(String voucherId, String merchantPubkey);

    BurnMetrics getBurnMetrics(String merchantPubkey, Instant from, Instant to);

    Map<String, Integer> getDailyBurnCounts(String merchantPubkey, Instant from, Instant to);

    List<BurnTransactionDto> getRecentCompletedBurns(String merchantPubkey, int limit);

    record BurnResult() {}

    record BurnMetrics() {}
}
