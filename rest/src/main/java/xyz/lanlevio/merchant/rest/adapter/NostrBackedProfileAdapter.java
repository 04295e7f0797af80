/*
 * Answers profile reads by querying stored Nostr events synchronously, then wraps the result in an
 * already-completed future. Each read takes the first returned event, parses its content JSON into
 * a generic map and fills the domain object through lenient helpers. The helpers return null, an
 * empty list or a default when a key is missing or has the wrong JSON type. A missing event and
 * unparsable content both end in an empty Optional. The write methods and getContacts never touch
 * the query port.
 */
package xyz.lanlevio.merchant.rest.adapter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/**
 * ProfilePort adapter that reads profiles via {@link NostrQueryPort}.
 *
 * <p><b>Read methods</b> ({@link #getProfile}, {@link #getMerchantProfile})
 * query for kind 0 and kind 30078 events.
 *
 * <p><b>Write methods</b> ({@link #updateProfile}, {@link #setMerchantProfile},
 * etc.) are no-op stubs.
 */
public class NostrBackedProfileAdapter implements ProfilePort {

    private static final Logger log = LoggerFactory.getLogger(NostrBackedProfileAdapter.class);
    /**
     * One shared mapper parses every event's content. It is used only for readValue and is never
     * reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A TypeReference is needed because Map<String, Object> cannot be named as a plain Class;
     * nested JSON objects and arrays come out as maps and lists.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final NostrQueryPort nostrQueryPort;

    public NostrBackedProfileAdapter(NostrQueryPort nostrQueryPort) {
        this.nostrQueryPort = nostrQueryPort;
    }

    /**
     * The query runs on the caller's thread, and the returned future is always already complete.
     */
    public CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey) {
        var request = new NostrQueryRequest(
                new int[]{0},          // kind 0 = profile metadata
                new String[]{pubkey},
                null, null, null, null, null, null,
                1);                     // latest only

        // The query call is outside the try, so an exception from the port is thrown directly to
        // the caller rather than returned as a failed future or an empty result.
        var response = nostrQueryPort.query(request);
        var events = response.events();

        // No event and a null event list are treated the same way as a profile that does not
        // exist.
        if (events == null || events.isEmpty()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        try {
            // Only the first event is read, so the result depends on the query returning the
            // latest event first.
            var content = MAPPER.readValue(events.get(0).content(), MAP_TYPE);
            // Any key whose value is not a JSON string maps to null. For example, "name": 5 gives
            // a null name.
            var meta = new ProfileMetadata(
                    str(content, "name"),
                    str(content, "about"),
                    str(content, "picture"),
                    str(content, "nip05"),
                    str(content, "lud16"),
                    str(content, "banner"),
                    str(content, "website"),
                    content.containsKey("merchant") ? Boolean.TRUE.equals(content.get("merchant")) : null);
            return CompletableFuture.completedFuture(Optional.of(meta));
        } catch (Exception e) {
            log.warn("nostr_profile_parse_failed pubkey={} error={}", pubkey, e.getMessage());
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    public CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey) {
        // The "#d" entry restricts the query to events whose d tag is "imani:merchant".
        var request = new NostrQueryRequest(
                new int[]{30078},      // kind 30078 = application-specific data
                new String[]{pubkey},
                null,
                Map.of("#d", new String[]{"imani:merchant"}),
                null, null, null, null,
                1);

        var response = nostrQueryPort.query(request);
        var events = response.events();

        if (events == null || events.isEmpty()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        try {
            var content = MAPPER.readValue(events.get(0).content(), MAP_TYPE);
            // active defaults to true when it is missing or not a boolean. The set argument is
            // always empty. The numeric fields are null when missing.
            var mp = new MerchantProfile(
                    boolVal(content, "active", true),
                    strList(content, "categories"),
                    str(content, "storeDescription"),
                    str(content, "location"),
                    str(content, "operatingHours"),
                    Set.of(),
                    intVal(content, "denominationCents"),
                    str(content, "voucherUnit"),
                    intVal(content, "voucherDecimals"),
                    intVal(content, "voucherValidityDays"));
            return CompletableFuture.completedFuture(Optional.of(mp));
        } catch (Exception e) {
            log.warn("nostr_merchant_profile_parse_failed pubkey={} error={}", pubkey, e.getMessage());
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    // ── Write stubs ──────────────────────────────────────────────────────────

    public CompletableFuture<Void> updateProfile(String pubkey, ProfileMetadata metadata) {
        // Writes nothing and completes with null, so callers cannot tell from the result that
        // nothing was stored.
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> setMerchantProfile(String pubkey, MerchantProfile profile) {
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> disableMerchant(String pubkey) {
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> deleteMerchantProfile(String pubkey) {
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> publishSignedEvent(NostrEvent signedEvent) {
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<List<String>> getContacts(String pubkey) {
        // Always completes with an empty list, whatever pubkey is given.
        return CompletableFuture.completedFuture(List.of());
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static String str(Map<String, Object> map, String key) {
        var v = map.get(key);
        return (v instanceof String s) ? s : null;
    }

    private static boolean boolVal(Map<String, Object> map, String key, boolean defaultVal) {
        var v = map.get(key);
        // A string such as "false" is not a Boolean, so it yields the default.
        return (v instanceof Boolean b) ? b : defaultVal;
    }

    private static Integer intVal(Map<String, Object> map, String key) {
        var v = map.get(key);
        // Any JSON number is accepted and narrowed by intValue, so 2.9 becomes 2 and a value too
        // large for an int wraps around.
        if (v instanceof Number n) return n.intValue();
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strList(Map<String, Object> map, String key) {
        var v = map.get(key);
        // An array value is returned as the parsed list itself; a missing key or a non-array value
        // gives an empty immutable list.
        if (v instanceof List<?> l) {
            return (List<String>) l;
        }
        return List.of();
    }
}
