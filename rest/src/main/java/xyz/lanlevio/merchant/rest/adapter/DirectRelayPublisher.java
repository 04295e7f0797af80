/*
 * Sends an already signed Nostr event to every relay URL in its list over WebSocket and requires
 * at least one relay to acknowledge it. publishSignedEvent checks the id format and serializes the
 * NIP-01 EVENT message once. It then runs sendToRelay for each relay at the same time on virtual
 * threads. Each of those calls opens its own socket, sends the text and waits for the matching OK,
 * which handleMessage picks out of the relay's replies. A failure at one relay becomes a false
 * result, and the caller sees an error only when no relay accepts. All relay calls share the one
 * HttpClient and ObjectMapper.
 */
package xyz.lanlevio.merchant.rest.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest;

/**
 * Publishes signed Nostr events directly to configured relays via WebSocket.
 */
public class DirectRelayPublisher {

    private static final Logger log = LoggerFactory.getLogger(DirectRelayPublisher.class);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Seconds to wait for the relay's OK after the message has been sent. The send itself may take
     * up to 10 seconds more, and the connection up to CONNECT_TIMEOUT.
     */
    private static final long OK_TIMEOUT_SECONDS = 5;

    private final List<String> relayUrls;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    public DirectRelayPublisher(List<String> relayUrls) {
        this.relayUrls = relayUrls;
        this.objectMapper = new ObjectMapper();
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
        log.info("direct_relay_publisher created relays={}", relayUrls);
    }

    /**
     * Matches exactly 64 hexadecimal characters in either case, anchored at both ends.
     */
    private static final Pattern HEX_64 = Pattern.compile("^[0-9a-fA-F]{64}$");

    /**
     * Publishes a signed Nostr event to all configured relays.
     * Waits for OK acknowledgment (NIP-01) from at least one relay.
     *
     * @param event the signed event envelope from the client
     * @throws RuntimeException if no relay accepts the event
     */
    public void publishSignedEvent(OnboardingStepRequest.SignedEventEnvelope event) {
        // The id is rejected before any connection is opened, so a malformed id never reaches a
        // relay.
        if (event.id() == null || !HEX_64.matcher(event.id()).matches()) {
            throw new IllegalArgumentException("Invalid event id: must be 64 hex characters");
        }

        // Built once and reused for every relay; a serialization failure is thrown here, before
        // any relay is contacted.
        String eventMessage = buildEventMessage(event);
        log.info("direct_relay_publish start event_id={} kind={} relays={}",
                truncate(event.id()), event.kind(), relayUrls.size());

        // One virtual thread per relay. Leaving the try block closes the executor, which waits for
        // all submitted tasks.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<CompletableFuture<Boolean>> futures = relayUrls.stream()
                    .map(relayUrl -> CompletableFuture.supplyAsync(() -> {
                        // Every exception from sendToRelay is turned into false here, so no future
                        // completes exceptionally and the join below cannot throw.
                        try {
                            boolean ok = sendToRelay(relayUrl, eventMessage, event.id());
                            if (ok) {
                                log.info("direct_relay_publish accepted relay={} event_id={}",
                                        relayUrl, truncate(event.id()));
                            }
                            return ok;
                        } catch (Exception e) {
                            log.warn("direct_relay_publish relay_failed relay={} event_id={} error={}",
                                    relayUrl, truncate(event.id()), e.getMessage());
                            return false;
                        }
                    }, executor))
                    .toList();

            // Wait for all futures to complete (success or failure)
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // All futures are complete after the join, so getNow never falls back to its default.
            // With three relays where one answers OK true and two time out, accepted is 1 and the
            // call succeeds. An empty relay list gives 0 and throws.
            long accepted = futures.stream().filter(f -> f.getNow(false)).count();
            if (accepted == 0) {
                throw new RuntimeException("No relay accepted event " + event.id());
            }
            log.info("direct_relay_publish complete event_id={} accepted={}/{}",
                    truncate(event.id()), accepted, relayUrls.size());
        }
    }

    private String buildEventMessage(OnboardingStepRequest.SignedEventEnvelope event) {
        // A LinkedHashMap keeps the NIP-01 field order in the JSON; null tags are written as an
        // empty array.
        Map<String, Object> eventObj = new LinkedHashMap<>();
        eventObj.put("id", event.id());
        eventObj.put("pubkey", event.pubkey());
        eventObj.put("created_at", event.createdAt());
        eventObj.put("kind", event.kind());
        eventObj.put("tags", event.tags() != null ? event.tags() : List.of());
        eventObj.put("content", event.content());
        eventObj.put("sig", event.sig());

        // NIP-01: ["EVENT", {event object}]
        List<Object> message = List.of("EVENT", eventObj);
        try {
            return objectMapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize relay event message", e);
        }
    }

    /**
     * Opens a WebSocket to a relay, sends the EVENT message, waits for OK response.
     */
    private boolean sendToRelay(String relayUrl, String eventMessage, String eventId) {
        // The listener completes this future: true or false from the matching OK, false if the
        // socket closes first, or exceptionally on a socket error.
        CompletableFuture<Boolean> okReceived = new CompletableFuture<>();

        WebSocket ws;
        try {
            ws = httpClient.newWebSocketBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .buildAsync(URI.create(relayUrl), new WebSocket.Listener() {
                        // Collects text fragments until the one marked last, because a message may
                        // arrive in pieces.
                        private final StringBuilder buffer = new StringBuilder();

                        @Override
                        public void onOpen(WebSocket webSocket) {
                            log.debug("direct_relay_ws connected relay={}", relayUrl);
                            // The WebSocket delivers nothing until messages are requested, so
                            // without this the OK would never arrive.
                            webSocket.request(1);
                        }

                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            buffer.append(data);
                            if (last) {
                                String msg = buffer.toString();
                                buffer.setLength(0);
                                handleMessage(msg, eventId, okReceived);
                            }
                            // Requests the next message after each fragment. Returning null lets
                            // the client reuse the data at once.
                            webSocket.request(1);
                            return null;
                        }

                        @Override
                        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                            if (!okReceived.isDone()) {
                                okReceived.complete(false);
                            }
                            return null;
                        }

                        @Override
                        public void onError(WebSocket webSocket, Throwable error) {
                            if (!okReceived.isDone()) {
                                okReceived.completeExceptionally(error);
                            }
                        }
                    }).get(CONNECT_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Relay connection interrupted: " + relayUrl, e);
        } catch (ExecutionException | TimeoutException e) {
            // Connect failures and timeouts are thrown, and the caller's lambda turns them into
            // false for this relay.
            throw new RuntimeException("Relay connection failed: " + relayUrl, e);
        }

        try {
            ws.sendText(eventMessage, true).get(10, TimeUnit.SECONDS);
            // The relay has not accepted if it sends an OK for this event with false, closes
            // before any OK, or sends no OK within the timeout. The timeout case raises
            // TimeoutException.
            return okReceived.get(OK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Relay send interrupted: " + relayUrl, e);
        } catch (ExecutionException | TimeoutException e) {
            throw new RuntimeException("Relay send failed: " + relayUrl, e);
        } finally {
            try {
                // The close is started but not awaited; orTimeout and exceptionally only keep a
                // stalled or failed close from surfacing.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "done")
                        .orTimeout(3, TimeUnit.SECONDS)
                        .exceptionally(ex -> null);
            } catch (Exception ignored) {
                // best-effort close
            }
        }
    }

    /**
     * Parses a relay response and completes the okReceived future on OK messages.
     */
    private void handleMessage(String message, String eventId, CompletableFuture<Boolean> okReceived) {
        try {
            JsonNode parsed = objectMapper.readTree(message);
            // Replies that are not JSON arrays with at least two elements are ignored.
            if (!parsed.isArray() || parsed.size() < 2) return;

            String type = parsed.get(0).asText();
            if ("OK".equals(type) && parsed.size() >= 3) {
                // ["OK", <event_id>, <bool>, <message>]
                String responseEventId = parsed.get(1).asText();
                // A third element that is not a boolean counts as false.
                boolean success = parsed.get(2).asBoolean(false);
                // OK replies for other event ids leave the future pending.
                if (eventId.equals(responseEventId)) {
                    if (!success && parsed.size() >= 4) {
                        log.warn("direct_relay_publish relay_rejected event_id={} reason={}",
                                truncate(eventId), parsed.get(3).asText());
                    }
                    okReceived.complete(success);
                }
            } else if ("NOTICE".equals(type)) {
                log.debug("direct_relay_publish notice: {}", parsed.get(1).asText(""));
            }
        } catch (Exception e) {
            // Replies that cannot be parsed are logged and dropped without completing the future.
            log.debug("direct_relay_publish parse_error message={} error={}", message, e.getMessage());
        }
    }

    private String truncate(String s) {
        // Strings over 16 characters become their first 8 plus an ellipsis, so a 64-character id
        // is logged as 11 characters. Shorter strings and null pass through unchanged.
        return s != null && s.length() > 16 ? s.substring(0, 8) + "..." : s;
    }
}
