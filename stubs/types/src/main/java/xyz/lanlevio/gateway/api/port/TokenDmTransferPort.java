// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.port;

import java.util.Optional;
import java.util.function.Consumer;

import xyz.lanlevio.gateway.api.dto.dm.ClaimTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmRequest;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.TokenDmListResponse;

public interface TokenDmTransferPort {

    TokenDmListResponse listReceivedTokens(String pubkey, String status, int limit, int offset);

    SendTokenDmResponse sendToken(SendTokenDmRequest request);

    Optional<ReceivedTokenDm> getReceivedToken(String pubkey, String eventId);

    ClaimTokenDmResponse claimToken(String pubkey, String eventId);

    void rejectToken(String pubkey, String eventId);

    void deleteToken(String pubkey, String eventId);

    AutoCloseable subscribeToTokenDms(Consumer<ReceivedTokenDm> handler);

    void setAutoClaim(boolean autoClaim);

    boolean isAutoClaimEnabled();

    void setSendAcknowledgments(boolean enabled);

    boolean isSendAcknowledgmentsEnabled();
}
