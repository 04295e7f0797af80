// Stand-in for a Nostr relay: it answers each ["EVENT", {...}] with ["OK", id, accepted, reason]
// after checking the NIP-01 id and the Schnorr signature, and keeps what it accepted.
package xyz.lanlevio.standins;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import xyz.lanlevio.commons.nostr.relay.RelayListEventValidator;

public class RelayStandIn extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);
    private final List<String> acceptedIds = new CopyOnWriteArrayList<>();

    public RelayStandIn(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Starts and waits until the relay listens. */
    public RelayStandIn startListening() throws InterruptedException {
        start();
        started.await();
        return this;
    }

    public String url() {
        return "ws://localhost:" + getPort();
    }

    public List<String> acceptedIds() {
        return acceptedIds;
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        try {
            JsonNode frame = HttpStandIn.MAPPER.readTree(message);
            if (!frame.isArray() || !"EVENT".equals(frame.path(0).asText())) {
                connection.send("[\"NOTICE\",\"unsupported message\"]");
                return;
            }
            JsonNode event = frame.path(1);
            String id = event.path("id").asText();
            List<List<String>> tags = HttpStandIn.MAPPER.convertValue(event.path("tags"),
                    HttpStandIn.MAPPER.getTypeFactory().constructCollectionType(List.class,
                            HttpStandIn.MAPPER.getTypeFactory().constructCollectionType(List.class, String.class)));
            String reason = "";
            if (!id.equals(RelayListEventValidator.computeEventId(event.path("pubkey").asText(),
                    event.path("created_at").asLong(), event.path("kind").asInt(), tags, event.path("content").asText()))) {
                reason = "invalid: event id does not match";
            } else if (!RelayListEventValidator.verifies(id, event.path("pubkey").asText(), event.path("sig").asText())) {
                reason = "invalid: bad signature";
            } else {
                acceptedIds.add(id);
            }
            connection.send(HttpStandIn.MAPPER.writeValueAsString(List.of("OK", id, reason.isEmpty(), reason)));
        } catch (Exception e) {
            connection.send("[\"NOTICE\",\"error: could not read message\"]");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        if (connection == null) {
            started.countDown();
        }
    }
}
