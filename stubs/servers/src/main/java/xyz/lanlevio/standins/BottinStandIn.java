// Stand-in for the Bottin NIP-05 directory: names are held per domain, the domain being the
// request's Host for lookups and the record's domain for registrations.
package xyz.lanlevio.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class BottinStandIn extends HttpStandIn {

    private static final Pattern REACH = Pattern.compile("GET /api/v1/profiles/([^/]+)/reach");

    record Registration(String username, String domain, String pubkey, List<String> relays) {}

    /** Keyed by username@domain. */
    private final Map<String, Registration> records = new ConcurrentHashMap<>();

    public BottinStandIn(int port) {
        super(port);
    }

    @Override
    void handle(HttpExchange exchange, String route) throws IOException {
        Matcher reach = REACH.matcher(route);
        if (route.equals("GET /.well-known/nostr.json")) {
            String name = query(exchange).getOrDefault("name", "");
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Registration held = records.get(name + "@" + host);
            send(exchange, 200, Map.of("names", held == null ? Map.of() : Map.of(name, held.pubkey())));
        } else if (route.equals("POST /api/v1/records")) {
            register(exchange, read(exchange, Registration.class));
        } else if (reach.matches()) {
            reach(exchange, decode(reach.group(1)));
        } else {
            send(exchange, 404, Map.of("message", "Not found"));
        }
    }

    private synchronized void register(HttpExchange exchange, Registration registration) throws IOException {
        String key = registration.username() + "@" + registration.domain();
        Registration held = records.get(key);
        if (held != null && !held.pubkey().equals(registration.pubkey())) {
            send(exchange, 409, Map.of("message", "Name '" + key + "' belongs to another pubkey"));
            return;
        }
        records.put(key, registration);
        send(exchange, 201, registration);
    }

    // The reach of a pubkey is counted from the distinct relays of all its records.
    private void reach(HttpExchange exchange, String pubkey) throws IOException {
        List<Registration> held = records.values().stream().filter(r -> r.pubkey().equals(pubkey)).toList();
        if (held.isEmpty()) {
            send(exchange, 404, Map.of("message", "No records for " + pubkey));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("pubkey", pubkey);
        body.put("reachCount", held.stream()
                .flatMap(r -> r.relays() == null ? Stream.<String>empty() : r.relays().stream()).distinct().count());
        body.put("complete", true);
        body.put("calculatedAt", Instant.now().toString());
        send(exchange, 200, body);
    }
}
