// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.dto.dm;

import java.time.Instant;

/**
 * A token received by direct message; requestId names the payment request it pays, and voucherId
 * the voucher that the token carries, if any.
 */
public record ReceivedTokenDm(String eventId, String senderPubkey, Long amount, String unit, Long faceValue,
                              String faceUnit, String requestId, String voucherId, Instant receivedAt) {}
