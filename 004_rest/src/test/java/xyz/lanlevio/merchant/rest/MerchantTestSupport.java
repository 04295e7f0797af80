package xyz.lanlevio.merchant.rest;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;

/**
 * The running program on PostgreSQL, called as the edge calls it: with the shared secret and the
 * caller's pubkey in headers.
 */
@SpringBootTest(properties = {
        "merchant.edge-shared-secret=" + MerchantTestSupport.EDGE_SECRET,
        "merchant.reconciliation.interval-ms=3600000"})
@AutoConfigureMockMvc
public abstract class MerchantTestSupport {

    static final String EDGE_SECRET = "edge-secret";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected NostrQueryPort nostrQueryPort;

    protected static String newPubkey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return HexFormat.of().formatHex(key);
    }

    protected static MockHttpServletRequestBuilder call(HttpMethod method, String path, String pubkey) {
        return MockMvcRequestBuilders.request(method, path)
                .header("X-Edge-Shared-Secret", EDGE_SECRET)
                .header("X-Nostr-Pubkey", pubkey);
    }

    /**
     * Puts an event straight into the program's Nostr store, as if it had been published earlier.
     */
    protected NostrEventDto storeEvent(String pubkey, int kind, List<List<String>> tags, String content) {
        NostrEventDto event = new NostrEventDto(newPubkey(), pubkey, System.currentTimeMillis() / 1000, kind, tags, content, null);
        nostrQueryPort.storeEvent(event);
        return event;
    }
}
