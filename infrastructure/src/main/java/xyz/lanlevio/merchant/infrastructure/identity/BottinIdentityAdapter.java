/*
 * Talks to a NIP-05 identity service over HTTP. It checks whether a username is free, resolves a
 * username to its pubkey, registers a username-to-pubkey record and fetches a profile's reach
 * figures. Each public method builds its own URL from baseUrl, sends a blocking request on the one
 * shared HttpClient and reads the JSON reply with the shared ObjectMapper; nothing changes after
 * construction. The two well-known lookups send nip05Domain as the Host header when it is set,
 * while registration sends the domain in its body and may carry an Authorization header. The
 * lookups turn every failure into a default answer, registration throws only when the service
 * refuses, and reach lookup throws for anything but 200 or 404.
 */
package xyz.lanlevio.merchant.infrastructure.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.merchant.api.dto.ProfileReachResponse;
import xyz.lanlevio.merchant.api.port.BottinIdentityPort;
import xyz.lanlevio.merchant.api.port.BottinUnavailableException;

/**
 * HTTP adapter for the Bottin NIP-05 identity service.
 *
 * <h2>API contract</h2>
 * <ul>
 *   <li><strong>Register:</strong> {@code POST /api/v1/records}
 *       body with {@code username}, {@code domain}, {@code pubkey} and optional {@code relays},
 *       optional {@code Authorization} header</li>
 *   <li><strong>Check availability:</strong> {@code GET /.well-known/nostr.json?name=username}</li>
 *   <li><strong>Lookup pubkey:</strong> {@code GET /.well-known/nostr.json?name=username}</li>
 *   <li><strong>Reach:</strong> {@code GET /api/v1/profiles/{identifier}/reach}</li>
 * </ul>
 *
 * <p>Availability and lookup failures and unreachable registrations are logged and swallowed;
 * a refused registration raises IllegalStateException, and reach lookup failures raise
 * {@link BottinUnavailableException}.
 */
public class BottinIdentityAdapter implements BottinIdentityPort {

    private static final Logger log = LoggerFactory.getLogger(BottinIdentityAdapter.class);

    /**
     * Every request URL starts with this value and a path beginning with a slash is appended
     * directly, so a trailing slash here would give a double slash in the path.
     */
    private final String baseUrl;
    /**
     * Complete Authorization header value, sent unchanged and only on registration; null means no
     * header is sent.
     */
    private final String authHeader;
    /**
     * When non-null, it replaces the Host header of the two well-known lookups; null keeps the
     * host from baseUrl. Reach and register never send it.
     */
    private final String nip05Domain;

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    /**
     * Two-argument form with no nip05Domain, so the lookups address baseUrl's own host.
     */
    public BottinIdentityAdapter(String baseUrl, String authHeader) {
        this(baseUrl, authHeader, null);
    }

    public BottinIdentityAdapter(String baseUrl, String authHeader, String nip05Domain) {
        this.baseUrl = baseUrl;
        this.authHeader = authHeader;
        this.nip05Domain = nip05Domain;
        this.objectMapper = new ObjectMapper();

        // The JDK HTTP client refuses a caller-set Host header unless this process-wide property
        // allows it. Without it, the header call in isAvailable and lookupPubkey throws
        // IllegalArgumentException, which those methods catch and turn into their default answers.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");

        // One client serves all calls: connecting gives up after 10 seconds and the client's
        // internal tasks run on virtual threads. Each request also sets its own 10-second response
        // timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .executor(Executors.newVirtualThreadPerTaskExecutor())
                .build();

        log.info("bottin_identity_adapter created base_url={}", baseUrl);
    }

    /**
     * Returns false only when a 200 reply has a names object with this exact username as a key. A
     * non-200 status, a body with no names, an interruption or any exception all count as
     * available. Example: the body {"names":{"alice":"<hex>"}} gives false for alice and true for
     * bob.
     */
    @Override
    public boolean isAvailable(String username) {
        try {
            // URL-encoding keeps spaces or ampersands in the username from breaking the query
            // string; for example, "a b" is sent as name=a+b.
            String url = baseUrl + "/.well-known/nostr.json?name="
                    + URLEncoder.encode(username, StandardCharsets.UTF_8);

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .GET();

            if (nip05Domain != null) {
                reqBuilder.header("Host", nip05Domain);
            }

            HttpRequest request = reqBuilder.build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                log.debug("bottin_availability_check status={} username={}",
                        response.statusCode(), username);
                return true;
            }

            JsonNode root = objectMapper.readTree(response.body());
            JsonNode names = root.get("names");
            // has() is an exact, case-sensitive key match, so only a key spelled identically marks
            // the name as taken.
            return names == null || !names.has(username);

        } catch (InterruptedException e) {
            // send() cleared the thread's interrupt flag by throwing, so it is set again here for
            // callers further up the stack.
            Thread.currentThread().interrupt();
            log.warn("bottin_availability_check_interrupted username={}", username);
            return true;
        } catch (Exception e) {
            log.warn("bottin_availability_check_error username={} error={}", username, e.getMessage());
            return true;
        }
    }

    /**
     * Maps 200 to a filled ProfileReachResponse, 404 to empty and every other outcome to
     * BottinUnavailableException, so callers can tell an unknown profile from an unreachable
     * service. No Host override is sent on this request.
     */
    @Override
    public Optional<ProfileReachResponse> findReach(String identifier) {
        String url = baseUrl + "/api/v1/profiles/"
                + URLEncoder.encode(identifier, StandardCharsets.UTF_8) + "/reach";
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            if (status == 200) {
                JsonNode root = objectMapper.readTree(response.body());
                // path() gives a missing node for an absent field, so each field falls back to its
                // default: null for strings, 0 for reachCount and false for complete. A body of
                // {"reachCount":5} gives reach 5 with all other fields null or false.
                ProfileReachResponse reach = new ProfileReachResponse(
                        root.path("pubkey").asText(null),
                        root.path("npub").asText(null),
                        root.path("reachCount").asLong(0L),
                        root.path("complete").asBoolean(false),
                        root.path("calculatedAt").asText(null)
                );
                log.debug("bottin_reach_ok identifier={} reach_count={} complete={}",
                        truncate(identifier), reach.reachCount(), reach.complete());
                return Optional.of(reach);
            }
            if (status == 404) {
                log.debug("bottin_reach_not_found identifier={}", truncate(identifier));
                return Optional.empty();
            }
            log.warn("bottin_reach_unexpected_status={} identifier={}", status, truncate(identifier));
            throw new BottinUnavailableException("Bottin reach lookup failed (HTTP " + status + ")");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("bottin_reach_interrupted identifier={}", truncate(identifier), e);
            throw new BottinUnavailableException("Bottin reach lookup interrupted", e);
        } catch (BottinUnavailableException e) {
            throw e;
        } catch (Exception e) {
            log.warn("bottin_reach_error identifier={}", truncate(identifier), e);
            throw new BottinUnavailableException("Bottin reach lookup error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the value stored under names[username] in the well-known document. It returns null
     * when the status is not 200, the name is absent, or any error or interruption occurs, so null
     * means either "not registered" or "lookup failed".
     */
    @Override
    public String lookupPubkey(String username) {
        try {
            String url = baseUrl + "/.well-known/nostr.json?name="
                    + URLEncoder.encode(username, StandardCharsets.UTF_8);

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .GET();

            if (nip05Domain != null) {
                reqBuilder.header("Host", nip05Domain);
            }

            HttpRequest request = reqBuilder.build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                return null;
            }

            JsonNode root = objectMapper.readTree(response.body());
            JsonNode names = root.get("names");
            if (names == null || !names.has(username)) {
                return null;
            }

            // asText(null) gives null when the stored entry is a JSON null.
            return names.get(username).asText(null);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("bottin_pubkey_lookup_interrupted username={}", username);
            return null;
        } catch (Exception e) {
            log.warn("bottin_pubkey_lookup_error username={} error={}", username, e.getMessage());
            return null;
        }
    }

    /**
     * A 409 or other non-2xx status raises IllegalStateException to the caller; other failures are
     * reduced to a warning log.
     */
    @Override
    public void register(String username, String domain, String pubkey, List<String> relays) {
        try {
            // LinkedHashMap keeps insertion order, so the JSON is written as username, domain,
            // pubkey, relays.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("username", username);
            body.put("domain", domain);
            body.put("pubkey", pubkey);
            // The relays key is left out entirely when the list is null or empty, so the service
            // never receives a null or [] value.
            if (relays != null && !relays.isEmpty()) {
                body.put("relays", relays);
            }

            String requestBody = objectMapper.writeValueAsString(body);

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/api/v1/records"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody));

            if (authHeader != null) {
                reqBuilder.header("Authorization", authHeader);
            }

            HttpRequest request = reqBuilder.build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                if (response.statusCode() == 409) {
                    log.warn("bottin_register_conflict username={} pubkey={}", username, truncate(pubkey));
                    throw new IllegalStateException("Username '" + username + "' is already taken");
                }
                log.warn("bottin_register_unexpected_status={} username={} pubkey={} response={}",
                        response.statusCode(), username, truncate(pubkey), response.body());
                throw new IllegalStateException("NIP-05 registration failed (HTTP " + response.statusCode() + ")");
            }

            log.info("bottin_register_success username={} pubkey={}", username, truncate(pubkey));

        } catch (InterruptedException e) {
            // Unlike a refusal, an interruption ends the call normally; only the restored flag and
            // the log record it.
            Thread.currentThread().interrupt();
            log.warn("bottin_register_interrupted username={} pubkey={}", username, truncate(pubkey));
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            log.warn("bottin_register_failed username={} pubkey={} error={}",
                    username, truncate(pubkey), e.getMessage());
        }
    }

    /**
     * Shortens identifiers for logs: a string longer than 16 characters becomes its first 8
     * characters plus "...", and null or shorter strings pass through. A 64-character hex pubkey
     * logs as 8 characters plus "...", while a 16-character one logs in full.
     */
    private String truncate(String s) {
        return (s != null && s.length() > 16) ? s.substring(0, 8) + "..." : s;
    }
}
