/*
 * Gives each integration test class the running application, with STAND_INS started once per JVM
 * and wired in through dynamic properties. It adds helpers to make secp256k1 keys, sign events,
 * call routes with the edge headers and write events straight into the store. Subclasses with the
 * same configuration reuse one Spring context, so data stored by one test stays visible to the
 * others. The tests here make a fresh key for each merchant.
 */
package xyz.lanlevio.merchant.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.acinq.secp256k1.Secp256k1;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import xyz.lanlevio.commons.nostr.relay.RelayListEventValidator;
import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest.SignedEventEnvelope;
import xyz.lanlevio.merchant.rest.adapter.MerchantReconciliationJob;
import xyz.lanlevio.standins.StandIns;

/**
 * The running program on PostgreSQL and the stand-ins, called as the edge calls it: with the shared
 * secret and the caller's pubkey in headers.
 */
@SpringBootTest(properties = {
        "merchant.edge-shared-secret=" + MerchantTestSupport.EDGE_SECRET})
@AutoConfigureMockMvc
public abstract class MerchantTestSupport {

    // Serves both as the property value the application checks and as the header that call sends,
    // so the two always match.
    static final String EDGE_SECRET = "edge-secret";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Starts as soon as the class initializes, before the Spring context, so the dynamic
    // properties below can read its URLs.
    protected static final StandIns STAND_INS = startStandIns();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected NostrQueryPort nostrQueryPort;

    /** Left idle here, where its first run would race the sync tests; ReconciliationJobTest runs it. */
    @MockitoBean
    private MerchantReconciliationJob reconciliationJob;

    // A static initializer cannot throw a checked exception, so a failure to start is wrapped and
    // the class fails to load.
    private static StandIns startStandIns() {
        try {
            return StandIns.start(0, 0, 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The method references put off each URL lookup until Spring resolves that property.
    @DynamicPropertySource
    static void standInSettings(DynamicPropertyRegistry registry) {
        registry.add("merchant.identity.bottin-base-url", STAND_INS.bottin()::baseUrl);
        registry.add("merchant.customer-wallet.base-url", STAND_INS.wallet()::baseUrl);
        registry.add("merchant.stripe-adapter.base-url", STAND_INS.stripe()::baseUrl);
        registry.add("merchant.relay.primary", STAND_INS.relay()::url);
        registry.add("merchant.identity.public-relay-url", STAND_INS.relay()::url);
    }

    /** A secp256k1 key pair: the secret and the x-only public key in hex. */
    protected record Key(byte[] secret, String pubkey) {}

    // pubkeyCreate returns the 65-byte uncompressed point: a prefix byte, then 32 bytes of X and
    // 32 bytes of Y. Bytes 1 to 32 are X, the x-only key, which gives 64 hex characters.
    protected static Key newKey() {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        byte[] uncompressed = Secp256k1.get().pubkeyCreate(secret);
        return new Key(secret, HEX.formatHex(Arrays.copyOfRange(uncompressed, 1, 33)));
    }

    protected static String newPubkey() {
        return newKey().pubkey();
    }

    // The id covers exactly the fields placed in the envelope, with created_at in seconds. The
    // Schnorr signature is over the id bytes with no auxiliary randomness, so changing any field
    // afterwards breaks the id or the signature.
    protected static SignedEventEnvelope sign(Key key, int kind, List<List<String>> tags, String content) {
        long createdAt = System.currentTimeMillis() / 1000;
        String id = RelayListEventValidator.computeEventId(key.pubkey(), createdAt, kind, tags, content);
        String sig = HEX.formatHex(Secp256k1.get().signSchnorr(HEX.parseHex(id), key.secret(), null));
        return new SignedEventEnvelope(id, key.pubkey(), createdAt, kind, tags, content, sig);
    }

    protected static MockHttpServletRequestBuilder call(HttpMethod method, String path, String pubkey) {
        return MockMvcRequestBuilders.request(method, path)
                .header("X-Edge-Shared-Secret", EDGE_SECRET)
                .header("X-Nostr-Pubkey", pubkey);
    }

    // Serializes the body with the shared mapper; a Map, for example, becomes the matching JSON
    // object.
    protected static MockHttpServletRequestBuilder call(HttpMethod method, String path, String pubkey, Object body)
            throws JsonProcessingException {
        return call(method, path, pubkey).contentType(MediaType.APPLICATION_JSON).content(json(body));
    }

    protected static String json(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    /**
     * Puts an event straight into the program's Nostr store, as if it had been published earlier.
     */
    protected NostrEventDto storeEvent(String pubkey, int kind, List<List<String>> tags, String content) {
        // The id is a fresh random 64-hex string from newPubkey, so each stored event is distinct.
        // The sig is null, and the event goes straight to the store without passing through any
        // relay.
        NostrEventDto event = new NostrEventDto(newPubkey(), pubkey, System.currentTimeMillis() / 1000, kind, tags, content, null);
        nostrQueryPort.storeEvent(event);
        return event;
    }
}
