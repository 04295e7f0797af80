package xyz.lanlevio.merchant.rest.controller;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.dto.dm.TokenDmListResponse;
import xyz.lanlevio.gateway.api.dto.merchant.CheckPaymentResponse;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;

/**
 * Merchant REST controller for payment request management.
 *
 * <p>Lets merchants check which payment requests have been fulfilled by
 * received token DMs, and creates burn intents for the matched vouchers
 * through {@code BurnPort}.
 */
@RestController
@RequestMapping("/api/v1/merchant/payment-requests")
@ConditionalOnBean(TokenDmTransferPort.class)
public class MerchantPaymentRequestController {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(MerchantPaymentRequestController.class);

    private final TokenDmTransferPort tokenDmPort;
    private final BurnPort burnPort;
    private final String defaultMintUrl;

    // Tracks eventIds we've already created burn intents for, so we don't
    // create duplicates when /check is called multiple times.
    private final Cache<String, Boolean> burnedEventIds = Caffeine.newBuilder()
        .maximumSize(10_000)
        .expireAfterWrite(1, TimeUnit.HOURS)
        .build();

    /**
     * This controller is registered only when a TokenDmTransferPort bean exists.
     */
    public MerchantPaymentRequestController(
            TokenDmTransferPort tokenDmPort,
            BurnPort burnPort,
            @Value("${gateway.wallet.mint-url:http://voucher-service.example:7777}") String defaultMintUrl) {
        this.tokenDmPort = tokenDmPort;
        this.burnPort = burnPort;
        this.defaultMintUrl = defaultMintUrl;
    }

    /**
     * Check which payment requests have been fulfilled with received token DMs.
     * Scans the merchant's received tokens for ones matching the given request IDs.
     *
     * <p>Also creates a burn intent for each fulfilled voucher token (once per eventId).
     *
     * @param paymentIds comma-separated list of payment request IDs to check
     * @return list of fulfillments
     */
    @GetMapping("/check")
    public ResponseEntity<CheckPaymentResponse> checkPaymentStatus(
            @RequestParam("payment_ids") String paymentIds) {
        String merchantPubkey = MerchantAuth.requirePubkey();

        // For example, "a, ,b,a" gives {a, b}. Blank entries and duplicates are dropped, so an
        // input of only commas matches nothing.
        Set<String> requestedIds = Arrays.stream(paymentIds.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());

        LOGGER.info("payment_request_check merchant={} requested_ids={}",
                truncate(merchantPubkey), requestedIds.size());

        // Fetch up to 200 received tokens for this merchant
        TokenDmListResponse received = tokenDmPort.listReceivedTokens(merchantPubkey, null, 200, 0);

        List<CheckPaymentResponse.Fulfillment> fulfillments = new ArrayList<>();
        for (ReceivedTokenDm dm : received.items()) {
            // faceValue is preferred over amount, and the amount is 0 when both are null. The unit
            // falls back from faceUnit to unit to "sat".
            long amount = dm.faceValue() != null ? dm.faceValue().longValue()
                    : dm.amount() != null ? dm.amount().longValue() : 0L;
            String unit = dm.faceUnit() != null ? dm.faceUnit()
                    : dm.unit() != null ? dm.unit() : "sat";

            // Match by payment request ID if available
            String matchedPaymentId = null;
            // The match must be exact. Tokens with no requestId never fulfill anything.
            if (dm.requestId() != null && requestedIds.contains(dm.requestId())) {
                matchedPaymentId = dm.requestId();
            }

            if (matchedPaymentId != null) {
                fulfillments.add(new CheckPaymentResponse.Fulfillment(
                        matchedPaymentId,
                        amount,
                        unit,
                        dm.senderPubkey(),
                        dm.eventId(),
                        dm.receivedAt() != null ? dm.receivedAt().getEpochSecond() : 0L));

                // Create burn intent if voucher-aware and not already tracked
                // Claiming the id first keeps a concurrent /check from burning the same voucher.
                if (dm.voucherId() != null && burnedEventIds.asMap().putIfAbsent(dm.eventId(), Boolean.TRUE) == null) {
                    try {
                        // Every intent uses the configured default mint URL, not one taken from
                        // the token.
                        burnPort.createBurnIntent(
                                dm.voucherId(), defaultMintUrl, amount, unit, merchantPubkey);
                        LOGGER.info("burn_intent_from_check event_id={} voucher_id={} amount={} unit={}",
                                dm.eventId(), dm.voucherId(), amount, unit);
                    } catch (Exception e) {
                        // The claim is released, so a failed intent is retried on the next /check.
                        burnedEventIds.invalidate(dm.eventId());
                        // Non-blocking: log and continue
                        LOGGER.warn("burn_intent_from_check_failed event_id={} error={}",
                                dm.eventId(), e.getMessage());
                    }
                }
            }
        }

        LOGGER.info("payment_request_check_complete merchant={} checked={} fulfilled={}",
                truncate(merchantPubkey), requestedIds.size(), fulfillments.size());

        return ResponseEntity.ok(new CheckPaymentResponse(fulfillments));
    }

    private String truncate(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
