/*
 * Checks a signed event sent by an authenticated caller against what the endpoint expects,
 * throwing SignedEventValidationException with a code at the first check that fails. The pubkey
 * and the kind are always checked first. For kind 10002 the shared relay-list validator then
 * replaces the remaining checks; otherwise the d-tag, the content against the normalized payload,
 * the recomputed event id and the Schnorr signature are checked in that order. The id is rebuilt
 * as the SHA-256 of the JSON array [0, pubkey, created_at, kind, tags, content], and the signature
 * is verified over that id.
 */
package xyz.lanlevio.merchant.infrastructure.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import nostr.crypto.schnorr.Schnorr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.commons.nostr.relay.RelayListEventValidator;
import xyz.lanlevio.commons.nostr.relay.RelayListValidationException;
import xyz.lanlevio.merchant.api.port.SignedEventValidationPort;

public class SignedEventValidator implements SignedEventValidationPort {
    private static final Logger log = LoggerFactory.getLogger(SignedEventValidator.class);
    private static final HexFormat HEX = HexFormat.of();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * This per-instance validator is used only for relay list events.
     */
    private final RelayListEventValidator relayListEventValidator = new RelayListEventValidator();

    /**
     * Returns normally when every check passes. authenticatedPubkey and eventId must be non-null,
     * because equals is called on them.
     */
    @Override
    public void validate(String authenticatedPubkey,
                         String eventId,
                         String eventPubkey,
                         long eventCreatedAt,
                         int eventKind,
                         List<List<String>> eventTags,
                         String eventContent,
                         String eventSig,
                         JsonNode normalizedPayload,
                         int expectedKind,
                         String expectedDTag) {
        // 1. Pubkey match
        if (!authenticatedPubkey.equals(eventPubkey)) {
            log.warn("signed_event_validation_failed reason=pubkey_mismatch auth={} event={}",
                    truncate(authenticatedPubkey), truncate(eventPubkey));
            throw new SignedEventValidationException("PUBKEY_MISMATCH",
                    "Event pubkey does not match authenticated identity");
        }

        // 2. Kind match
        if (eventKind != expectedKind) {
            log.warn("signed_event_validation_failed reason=kind_mismatch expected={} actual={}",
                    expectedKind, eventKind);
            throw new SignedEventValidationException("KIND_MISMATCH",
                    "Event kind " + eventKind + " does not match expected kind " + expectedKind);
        }

        // Relay list events (kind 10002) are checked by the shared relay list validator
        if (expectedKind == 10002) {
            // The kind check has already passed, so eventKind is 10002 here, and the d-tag,
            // content, id and signature checks below are skipped in favour of the relay
            // validator's own rules.
            validateRelayListEvent(authenticatedPubkey, eventId, eventPubkey, eventCreatedAt, eventKind,
                    eventTags, eventContent, eventSig, normalizedPayload);
            log.debug("signed_event_validation_passed event_id={} kind={} pubkey={}",
                    truncate(eventId), eventKind, truncate(eventPubkey));
            return;
        }

        // 3. d-tag match
        if (expectedDTag != null) {
            // With a null expectedDTag the d-tag is not checked at all; otherwise an event without
            // a d tag gives null and fails.
            String actualDTag = extractDTag(eventTags);
            if (!expectedDTag.equals(actualDTag)) {
                log.warn("signed_event_validation_failed reason=dtag_mismatch expected={} actual={}",
                        expectedDTag, actualDTag);
                throw new SignedEventValidationException("DTAG_MISMATCH",
                        "Event d-tag '" + actualDTag + "' does not match expected '" + expectedDTag + "'");
            }
        }

        // 4. Content must equal the normalized payload as JSON (if provided)
        if (normalizedPayload != null && !contentMatchesPayload(eventContent, normalizedPayload)) {
            log.warn("signed_event_validation_failed reason=content_mismatch event_id={}", truncate(eventId));
            throw new SignedEventValidationException("CONTENT_MISMATCH",
                    "Event content does not match normalized payload");
        }

        // 5. Event id integrity
        String recomputedEventId = recomputeEventId(eventPubkey, eventCreatedAt, eventKind, eventTags, eventContent);
        // The comparison is case-sensitive and HEX formats lowercase, so an id sent in uppercase
        // hex fails here. This check comes before the signature check, so the signature is
        // verified over an id that matches the event's contents.
        if (!eventId.equals(recomputedEventId)) {
            log.warn("signed_event_validation_failed reason=event_id_mismatch provided={} recomputed={}",
                    truncate(eventId), truncate(recomputedEventId));
            throw new SignedEventValidationException("EVENT_ID_MISMATCH",
                    "Event id does not match the serialized event payload");
        }

        // 6. Schnorr signature verification
        if (!verifySchnorrSignature(eventId, eventPubkey, eventSig)) {
            log.warn("signed_event_validation_failed reason=signature_invalid event_id={}", truncate(eventId));
            throw new SignedEventValidationException("SIGNATURE_INVALID",
                    "Schnorr signature verification failed");
        }

        log.debug("signed_event_validation_passed event_id={} kind={} pubkey={}",
                truncate(eventId), eventKind, truncate(eventPubkey));
    }

    private void validateRelayListEvent(String authenticatedPubkey,
                                        String eventId,
                                        String eventPubkey,
                                        long eventCreatedAt,
                                        int eventKind,
                                        List<List<String>> eventTags,
                                        String eventContent,
                                        String eventSig,
                                        JsonNode normalizedPayload) {
        try {
            relayListEventValidator.validate(authenticatedPubkey, eventId, eventPubkey, eventCreatedAt, eventKind,
                    eventTags, eventContent, eventSig, normalizedPayload);
        } catch (RelayListValidationException e) {
            // The relay validator's code and message are kept, so callers see the same codes
            // either way.
            throw new SignedEventValidationException(e.code(), e.getMessage());
        }
    }

    private String extractDTag(List<List<String>> tags) {
        if (tags == null) return null;
        for (List<String> tag : tags) {
            // Tags with fewer than two elements are skipped and the first d tag wins, e.g.
            // [["d"],["d","shop"],["d","x"]] gives "shop".
            if (tag.size() >= 2 && "d".equals(tag.get(0))) {
                return tag.get(1);
            }
        }
        return null;
    }

    private boolean contentMatchesPayload(String eventContent, JsonNode normalizedPayload) {
        try {
            // Comparing parsed trees ignores whitespace and object key order; content that is null
            // or not valid JSON lands in the catch and counts as a mismatch.
            JsonNode contentNode = OBJECT_MAPPER.readTree(eventContent);
            return contentNode.equals(normalizedPayload);
        } catch (Exception e) {
            return false;
        }
    }

    private String recomputeEventId(String pubkey, long createdAt, int kind, List<List<String>> tags, String content) {
        try {
            // Jackson writes this array without whitespace; a null tag list becomes [], and a null
            // tag becomes an empty inner array.
            ArrayNode eventArray = OBJECT_MAPPER.createArrayNode();
            eventArray.add(0);
            eventArray.add(pubkey);
            eventArray.add(createdAt);
            eventArray.add(kind);

            ArrayNode tagsNode = OBJECT_MAPPER.createArrayNode();
            if (tags != null) {
                for (List<String> tag : tags) {
                    ArrayNode tagNode = OBJECT_MAPPER.createArrayNode();
                    if (tag != null) {
                        for (String value : tag) tagNode.add(value);
                    }
                    tagsNode.add(tagNode);
                }
            }
            eventArray.add(tagsNode);
            // Null content is serialized as "", the same as empty content.
            eventArray.add(content == null ? "" : content);

            byte[] serialized = OBJECT_MAPPER.writeValueAsBytes(eventArray);
            // The 32-byte digest becomes 64 lowercase hex characters, the form that is compared
            // with eventId.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(serialized);
            return HEX.formatHex(digest);
        } catch (Exception e) {
            // Any failure here, including a missing SHA-256 provider, becomes this fixed code and
            // message.
            throw new SignedEventValidationException("EVENT_ID_RECOMPUTE_FAILED",
                    "Failed to recompute event id");
        }
    }

    private boolean verifySchnorrSignature(String eventId, String pubkey, String sig) {
        try {
            // parseHex throws on odd-length or non-hex input, which the catch below turns into
            // false.
            byte[] message = HEX.parseHex(eventId);
            byte[] publicKey = HEX.parseHex(pubkey);
            byte[] signature = HEX.parseHex(sig);
            // The id and the key must each decode to 32 bytes (64 hex characters) and the
            // signature to 64 bytes (128 hex characters); any other length fails before
            // Schnorr.verify is reached.
            if (message.length != 32 || publicKey.length != 32 || signature.length != 64) {
                return false;
            }
            return Schnorr.verify(message, publicKey, signature);
        } catch (Exception e) {
            log.debug("signed_event_schnorr_failed error={}", e.getMessage());
            return false;
        }
    }

    private String truncate(String s) {
        // Strings longer than 16 characters are logged as their first 8 characters plus "...", as
        // in the repository's log lines.
        return s != null && s.length() > 16 ? s.substring(0, 8) + "..." : s;
    }
}
