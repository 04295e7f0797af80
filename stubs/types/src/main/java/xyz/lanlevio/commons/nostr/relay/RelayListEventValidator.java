// Stand-in for the shared Nostr commons library, which no registry serves: the checks of a NIP-65
// relay list event (kind 10002).
package xyz.lanlevio.commons.nostr.relay;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.net.URI;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nostr.crypto.schnorr.Schnorr;

/**
 * A relay list's payload has the shape {"relays":[{"url":"wss://...","read":true,"write":true}]}.
 */
public class RelayListEventValidator {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HexFormat HEX = HexFormat.of();

    public void validate(String authenticatedPubkey, String eventId, String eventPubkey, long createdAt, int kind,
                         List<List<String>> tags, String content, String sig, JsonNode payload) {
        if (authenticatedPubkey == null || !authenticatedPubkey.equals(eventPubkey)) {
            throw new RelayListValidationException("PUBKEY_MISMATCH", "Relay list pubkey does not match authenticated identity");
        }
        if (kind != 10002) {
            throw new RelayListValidationException("KIND_MISMATCH", "Relay list event must be kind 10002, got " + kind);
        }
        Map<String, List<Boolean>> relays = relaysFromTags(tags);
        if (payload != null && !relays.equals(relaysFromPayload(payload))) {
            throw new RelayListValidationException("RELAY_LIST_MISMATCH", "Relay list payload does not match the event's r tags");
        }
        if (eventId == null || !eventId.equals(computeEventId(eventPubkey, createdAt, kind, tags, content))) {
            throw new RelayListValidationException("EVENT_ID_MISMATCH", "Event id does not match the serialized event");
        }
        if (!verifies(eventId, eventPubkey, sig)) {
            throw new RelayListValidationException("SIGNATURE_INVALID", "Schnorr signature verification failed");
        }
    }

    /**
     * The NIP-01 id: lowercase hex SHA-256 of [0, pubkey, created_at, kind, tags, content].
     */
    public static String computeEventId(String pubkey, long createdAt, int kind, List<List<String>> tags, String content) {
        ArrayNode array = MAPPER.createArrayNode().add(0).add(pubkey).add(createdAt).add(kind);
        array.add(MAPPER.<JsonNode>valueToTree(tags == null ? List.of() : tags));
        array.add(content == null ? "" : content);
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(MAPPER.writeValueAsBytes(array)));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to hash event", e);
        }
    }

    public static boolean verifies(String eventId, String pubkey, String sig) {
        try {
            return Schnorr.verify(HEX.parseHex(eventId), HEX.parseHex(pubkey), HEX.parseHex(sig));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Map<String, List<Boolean>> relaysFromTags(List<List<String>> tags) {
        Map<String, List<Boolean>> relays = new LinkedHashMap<>();
        for (List<String> tag : tags == null ? List.<List<String>>of() : tags) {
            if (tag == null || tag.isEmpty() || !"r".equals(tag.get(0))) {
                continue;
            }
            String marker = tag.size() > 2 ? tag.get(2) : null;
            if (tag.size() < 2 || tag.size() > 3 || !isRelayUrl(tag.get(1))
                    || (marker != null && !marker.equals("read") && !marker.equals("write"))) {
                throw new RelayListValidationException("RELAY_TAG_INVALID", "Invalid relay tag " + tag);
            }
            relays.put(tag.get(1), List.of(!"write".equals(marker), !"read".equals(marker)));
        }
        return relays;
    }

    private Map<String, List<Boolean>> relaysFromPayload(JsonNode payload) {
        Map<String, List<Boolean>> relays = new LinkedHashMap<>();
        for (JsonNode relay : payload.path("relays")) {
            relays.put(relay.path("url").asText(), List.of(relay.path("read").asBoolean(true), relay.path("write").asBoolean(true)));
        }
        return relays;
    }

    private boolean isRelayUrl(String url) {
        try {
            URI uri = new URI(url);
            return ("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
