/*
 * Drives SignedEventValidator directly, without Spring, using events signed by
 * MerchantTestSupport.sign. validate unpacks an envelope into the validator's arguments, adding
 * the merchant pubkey, the expected kind and d tag, and a parsed payload when one is given.
 * assertRefused then checks the code carried by the SignedEventValidationException. Each test
 * first shows an event being accepted, then breaks one part of it for each expected code.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest.SignedEventEnvelope;
import xyz.lanlevio.merchant.api.port.SignedEventValidationPort.SignedEventValidationException;
import xyz.lanlevio.merchant.infrastructure.validation.SignedEventValidator;

/**
 * The rules that the onboarding and settings jobs rest on, each refusal with its code.
 */
class SignedEventValidatorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<List<String>> MERCHANT_TAG = List.of(List.of("d", "imani:merchant"));

    private final SignedEventValidator validator = new SignedEventValidator();
    /**
     * This key is the merchant the validator checks against, so events signed by any new key count
     * as foreign.
     */
    private final MerchantTestSupport.Key key = MerchantTestSupport.newKey();

    private void validate(SignedEventEnvelope e, String payload, int kind, String dTag) throws Exception {
        // A null payload gives a null tree; the cases that pass null test something other than the
        // payload comparison.
        JsonNode tree = payload == null ? null : MAPPER.readTree(payload);
        validator.validate(key.pubkey(), e.id(), e.pubkey(), e.createdAt(), e.kind(), e.tags(), e.content(), e.sig(),
                tree, kind, dTag);
    }

    private void assertRefused(String code, SignedEventEnvelope e, String payload, int kind, String dTag) {
        assertThatThrownBy(() -> validate(e, payload, kind, dTag))
                .isInstanceOf(SignedEventValidationException.class)
                .extracting(t -> ((SignedEventValidationException) t).getCode()).isEqualTo(code);
    }

    /**
     * Only content and sig change, and the old id is kept, so the id no longer fits the event.
     */
    private static SignedEventEnvelope withContent(SignedEventEnvelope e, String content, String sig) {
        return new SignedEventEnvelope(e.id(), e.pubkey(), e.createdAt(), e.kind(), e.tags(), content, sig);
    }

    @Test
    void signedEventRulesRefuseEachMismatch() throws Exception {
        SignedEventEnvelope event = MerchantTestSupport.sign(key, 30078, MERCHANT_TAG, "{\"a\":1}");
        // This is the accepted case: right key, kind 30078, matching d tag and a payload equal to
        // the content.
        assertThatCode(() -> validate(event, "{\"a\":1}", 30078, "imani:merchant")).doesNotThrowAnyException();

        // A well-formed event signed by another key is refused for its pubkey alone.
        assertRefused("PUBKEY_MISMATCH", MerchantTestSupport.sign(MerchantTestSupport.newKey(), 30078, MERCHANT_TAG, "{}"),
                null, 30078, "imani:merchant");
        assertRefused("KIND_MISMATCH", event, null, 0, null);
        assertRefused("DTAG_MISMATCH", event, null, 30078, "imani:settings");
        // An event with no d tag at all is refused with the same code as a wrong one.
        assertRefused("DTAG_MISMATCH", MerchantTestSupport.sign(key, 30078, List.of(), "{}"), null, 30078, "imani:merchant");
        assertRefused("CONTENT_MISMATCH", event, "{\"a\":2}", 30078, "imani:merchant");
        // The old signature still fits the unchanged id, so only recomputing the id from the
        // fields catches the edited content.
        assertRefused("EVENT_ID_MISMATCH", withContent(event, "{\"a\":2}", event.sig()), null, 30078, "imani:merchant");
        String otherSig = MerchantTestSupport.sign(MerchantTestSupport.newKey(), 30078, MERCHANT_TAG, "{}").sig();
        // A valid signature by another key and the non-hex value below both give SIGNATURE_INVALID
        // rather than a parse error.
        assertRefused("SIGNATURE_INVALID", withContent(event, event.content(), otherSig), null, 30078, "imani:merchant");
        assertRefused("SIGNATURE_INVALID", withContent(event, event.content(), "zz"), null, 30078, "imani:merchant");
    }

    @Test
    void relayListRulesRefuseBadTagsMismatchesAndSignatures() throws Exception {
        // The first relay has no marker in its tag and is read and write in the payload; the
        // second has a write marker and is write-only, so a missing marker means both.
        String payload = "{\"relays\":[{\"url\":\"wss://a.example\",\"read\":true,\"write\":true},"
                + "{\"url\":\"ws://b.example\",\"read\":false,\"write\":true}]}";
        SignedEventEnvelope relayList = MerchantTestSupport.sign(key, 10002,
                List.of(List.of("r", "wss://a.example"), List.of("r", "ws://b.example", "write")), "");
        assertThatCode(() -> validate(relayList, payload, 10002, null)).doesNotThrowAnyException();

        // A relay address with a scheme other than ws or wss is refused.
        assertRefused("RELAY_TAG_INVALID", MerchantTestSupport.sign(key, 10002, List.of(List.of("r", "https://a.example")), ""),
                null, 10002, null);
        // An unknown marker in the third position is refused as well.
        assertRefused("RELAY_TAG_INVALID", MerchantTestSupport.sign(key, 10002, List.of(List.of("r", "wss://a.example", "both")), ""),
                null, 10002, null);
        // Making the write-only relay readable no longer fits its write marker.
        assertRefused("RELAY_LIST_MISMATCH", relayList, payload.replace("\"read\":false", "\"read\":true"), 10002, null);
        // An empty relay list does not match an event that names two relays.
        assertRefused("RELAY_LIST_MISMATCH", relayList, "{\"relays\":[]}", 10002, null);
        assertRefused("EVENT_ID_MISMATCH", withContent(relayList, "changed", relayList.sig()), null, 10002, null);
        String otherSig = MerchantTestSupport.sign(MerchantTestSupport.newKey(), 10002, List.of(), "").sig();
        // The payload matches here, so only the foreign signature can cause the refusal.
        assertRefused("SIGNATURE_INVALID", withContent(relayList, "", otherSig), payload, 10002, null);
    }
}
