/*
 * Forwards one burn operation, creating a burn intent for a voucher, to the customer-wallet
 * service over HTTP. Every other burn-port operation throws an UnsupportedOperationException built
 * by one shared helper. The RestTemplate and base URL come in through the constructor and are
 * reused unchanged for each request, so any headers or timeouts are whatever the caller set on
 * that template.
 */
package xyz.lanlevio.merchant.rest.client;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;
import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;
import xyz.lanlevio.gateway.api.dto.burn.RetryBurnResponse;
import xyz.lanlevio.gateway.api.port.BurnPort;

/**
 * HTTP client for burn-related operations via customer-wallet.
 * <p>
 * Only burn intents are supported; they are posted to customer-wallet's internal
 * burn-intent endpoint. All other operations throw {@link UnsupportedOperationException}.
 */
public class MerchantBurnClient implements BurnPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(MerchantBurnClient.class);

    private final RestTemplate restTemplate;
    private final String customerWalletBaseUrl;

    public MerchantBurnClient(RestTemplate restTemplate, String customerWalletBaseUrl) {
        this.restTemplate = restTemplate;
        this.customerWalletBaseUrl = customerWalletBaseUrl;
    }

    @Override
    public void createBurnIntent(String voucherId, String mintUrl, long amount, String currency, String merchantPubkey) {
        String url = customerWalletBaseUrl + "/internal/v1/wallet/vouchers/" + voucherId + "/burn-intent";
        // Map.of rejects null values, so a null mint URL, currency or merchant key throws
        // NullPointerException here, before any request is sent; the currency is sent under the
        // key unit.
        Map<String, Object> body = Map.of(
                "mint_url", mintUrl,
                "amount", amount,
                "unit", currency,
                "merchant_pubkey", merchantPubkey
        );
        LOGGER.info("merchant_burn_client create_burn_intent voucher_id={} amount={} unit={}", voucherId, amount, currency);
        // The response is read as a Map and then discarded, so the caller learns of success only
        // by the method returning without an exception.
        restTemplate.postForObject(url, body, Map.class);
    }

    @Override
    public BurnResult executeBurn(String burnId) {
        throw unsupported("executeBurn");
    }

    @Override
    public List<BurnTransactionDto> getBurnTransactions(String voucherId) {
        throw unsupported("getBurnTransactions");
    }

    @Override
    public BurnStatus getBurnStatus(String voucherId) {
        throw unsupported("getBurnStatus");
    }

    @Override
    public RetryBurnResponse retryBurn(String voucherId, String merchantPubkey) {
        throw unsupported("retryBurn");
    }

    @Override
    public BurnMetrics getBurnMetrics(String merchantPubkey, Instant from, Instant to) {
        throw unsupported("getBurnMetrics");
    }

    @Override
    public Map<String, Integer> getDailyBurnCounts(String merchantPubkey, Instant from, Instant to) {
        throw unsupported("getDailyBurnCounts");
    }

    @Override
    public List<BurnTransactionDto> getRecentCompletedBurns(String merchantPubkey, int limit) {
        throw unsupported("getRecentCompletedBurns");
    }

    /**
     * Builds the exception rather than throwing it, so each method can write throw
     * unsupported(...) even when it declares a return value.
     */
    private static UnsupportedOperationException unsupported(String method) {
        return new UnsupportedOperationException("Merchant service does not support BurnPort." + method);
    }
}
