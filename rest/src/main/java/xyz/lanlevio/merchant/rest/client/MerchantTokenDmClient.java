/*
 * Lists a merchant's received tokens by sending a GET to the customer-wallet service. The other
 * token-transfer operations either throw UnsupportedOperationException or, for the auto-claim and
 * acknowledgment settings, report false. No state is kept between calls: the RestTemplate and base
 * URL given to the constructor are reused as they are for every request.
 */
package xyz.lanlevio.merchant.rest.client;

import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import xyz.lanlevio.gateway.api.dto.dm.ClaimTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmRequest;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.TokenDmListResponse;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;

/**
 * HTTP client for token DM operations via customer-wallet.
 * <p>
 * Only listing received tokens is supported; it delegates to customer-wallet's
 * internal endpoint. Other operations are unsupported.
 * <p>
 * The customer-wallet endpoint:
 * GET /internal/v1/wallet/dm/tokens/received
 */
public class MerchantTokenDmClient implements TokenDmTransferPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(MerchantTokenDmClient.class);

    private final RestTemplate restTemplate;
    private final String customerWalletBaseUrl;

    public MerchantTokenDmClient(RestTemplate restTemplate, String customerWalletBaseUrl) {
        this.restTemplate = restTemplate;
        this.customerWalletBaseUrl = customerWalletBaseUrl;
    }

    @Override
    public TokenDmListResponse listReceivedTokens(String merchantPubkey, String status, int limit, int offset) {
        // Optional.ofNullable drops the status parameter when it is null, so merchant key abc with
        // a null status, limit 20 and offset 0 gives
        // .../dm/tokens/received?merchant_pubkey=abc&limit=20&offset=0.
        String url = UriComponentsBuilder.fromUriString(customerWalletBaseUrl + "/internal/v1/wallet/dm/tokens/received")
                .queryParam("merchant_pubkey", merchantPubkey)
                .queryParamIfPresent("status", Optional.ofNullable(status))
                .queryParam("limit", limit)
                .queryParam("offset", offset)
                .toUriString();
        // The full URL, including the merchant key, is written only at debug level.
        LOGGER.debug("merchant_token_dm_client list_received url={}", url);
        // The JSON body maps straight onto TokenDmListResponse, and no paging or status checks are
        // applied to the result here.
        return restTemplate.getForObject(url, TokenDmListResponse.class);
    }

    @Override
    public SendTokenDmResponse sendToken(SendTokenDmRequest request) {
        throw unsupported("sendToken");
    }

    @Override
    public Optional<ReceivedTokenDm> getReceivedToken(String pubkey, String eventId) {
        throw unsupported("getReceivedToken");
    }

    @Override
    public ClaimTokenDmResponse claimToken(String pubkey, String eventId) {
        throw unsupported("claimToken");
    }

    @Override
    public void rejectToken(String pubkey, String eventId) {
        throw unsupported("rejectToken");
    }

    @Override
    public void deleteToken(String pubkey, String eventId) {
        throw unsupported("deleteToken");
    }

    @Override
    public AutoCloseable subscribeToTokenDms(Consumer<ReceivedTokenDm> handler) {
        throw unsupported("subscribeToTokenDms");
    }

    @Override
    public void setAutoClaim(boolean autoClaim) {
        throw unsupported("setAutoClaim");
    }

    @Override
    public boolean isAutoClaimEnabled() {
        // Always false and backed by no field, which matches setAutoClaim throwing.
        return false;
    }

    /**
     * The argument is ignored, so isSendAcknowledgmentsEnabled still returns false after a call
     * with true.
     */
    @Override
    public void setSendAcknowledgments(boolean enabled) {
        // no-op
    }

    @Override
    public boolean isSendAcknowledgmentsEnabled() {
        return false;
    }

    /**
     * Builds the exception rather than throwing it, so callers can write throw unsupported(...) in
     * methods that must return a value; the message names both the port and the method.
     */
    private static UnsupportedOperationException unsupported(String method) {
        return new UnsupportedOperationException("Merchant service does not support TokenDmTransferPort." + method);
    }
}
