// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.dto.merchant;

import java.util.List;

public record CheckPaymentResponse(List<Fulfillment> fulfillments) {

    /**
     * receivedAt is in Unix seconds.
     */
    public record Fulfillment(String paymentId, long amount, String unit, String senderPubkey, String eventId,
                              long receivedAt) {}
}
