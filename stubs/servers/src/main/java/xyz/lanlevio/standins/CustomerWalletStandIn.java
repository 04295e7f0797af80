// Stand-in for the customer-wallet service: its Nostr event store and query, the tokens that
// merchants received by direct message, and burn intents, which it records and prints.
package xyz.lanlevio.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;

public class CustomerWalletStandIn extends HttpStandIn {

    private static final String RECEIVED_TOKENS = "/internal/v1/wallet/dm/tokens/received";
    private static final Pattern BURN_INTENT = Pattern.compile("POST /internal/v1/wallet/vouchers/([^/]+)/burn-intent");

    private final Map<String, NostrEventDto> events = new ConcurrentHashMap<>();
    private final Map<String, List<ReceivedTokenDm>> receivedTokens = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> burnIntents = new CopyOnWriteArrayList<>();
    private volatile boolean refusingBurnIntents;

    public CustomerWalletStandIn(int port) {
        super(port);
    }

    /** The burn intents recorded so far, each with its voucher_id. */
    public List<Map<String, Object>> burnIntents() {
        return burnIntents;
    }

    /** While set, burn intents answer 503, as a wallet that is failing would. */
    public void refuseBurnIntents(boolean refusing) {
        this.refusingBurnIntents = refusing;
    }

    @Override
    void handle(HttpExchange exchange, String route) throws IOException {
        Matcher burn = BURN_INTENT.matcher(route);
        if (route.equals("POST /api/v1/nostr/events")) {
            NostrEventDto event = read(exchange, NostrEventDto.class);
            events.put(event.id(), event);
            send(exchange, 201, null);
        } else if (route.equals("POST /api/v1/nostr/query")) {
            List<NostrEventDto> found = query(read(exchange, NostrQueryRequest.class));
            send(exchange, 200, Map.of("events", found, "count", found.size()));
        } else if (route.equals("GET " + RECEIVED_TOKENS)) {
            Map<String, String> params = query(exchange);
            List<ReceivedTokenDm> items = receivedTokens.getOrDefault(params.get("merchant_pubkey"), List.of());
            int offset = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), items.size());
            int limit = Integer.parseInt(params.getOrDefault("limit", "50"));
            send(exchange, 200, Map.of("items", items.subList(offset, Math.min(items.size(), offset + limit))));
        } else if (route.equals("POST " + RECEIVED_TOKENS)) {
            ReceivedTokenDm token = read(exchange, ReceivedTokenDm.class);
            receivedTokens.computeIfAbsent(query(exchange).get("merchant_pubkey"), k -> new CopyOnWriteArrayList<>()).add(token);
            send(exchange, 201, token);
        } else if (burn.matches()) {
            if (refusingBurnIntents) {
                send(exchange, 503, Map.of("message", "Burn intents are unavailable"));
                return;
            }
            Map<String, Object> intent = new LinkedHashMap<String, Object>(read(exchange, Map.class));
            intent.put("voucher_id", decode(burn.group(1)));
            burnIntents.add(intent);
            System.out.println("customer-wallet burn intent " + intent);
            send(exchange, 201, intent);
        } else {
            send(exchange, 404, Map.of("message", "Not found"));
        }
    }

    // A NIP-01 filter: every given field must match; within one field any listed value does.
    private List<NostrEventDto> query(NostrQueryRequest filter) {
        List<NostrEventDto> found = new ArrayList<>();
        for (NostrEventDto event : events.values()) {
            if ((filter.kinds() == null || filter.kinds().length == 0 || Arrays.stream(filter.kinds()).anyMatch(k -> k == event.kind()))
                    && (filter.authors() == null || Arrays.asList(filter.authors()).contains(event.pubkey()))
                    && (filter.ids() == null || Arrays.asList(filter.ids()).contains(event.id()))
                    && (filter.since() == null || event.createdAt() >= filter.since())
                    && (filter.until() == null || event.createdAt() <= filter.until())
                    && (filter.tags() == null || filter.tags().entrySet().stream().allMatch(tag -> hasTag(event,
                            tag.getKey().replaceFirst("^#", ""), Arrays.asList(tag.getValue()))))) {
                found.add(event);
            }
        }
        found.sort(Comparator.comparingLong(NostrEventDto::createdAt).reversed());
        return filter.limit() != null && filter.limit() > 0 && found.size() > filter.limit()
                ? found.subList(0, filter.limit()) : found;
    }

    private boolean hasTag(NostrEventDto event, String name, List<String> values) {
        return event.tags() != null && event.tags().stream()
                .anyMatch(tag -> tag.size() >= 2 && tag.get(0).equals(name) && values.contains(tag.get(1)));
    }
}
