/*
 * Checks username availability, which validates the format before asking the directory. It also
 * checks reach lookups, which the directory answers and which fail with 503 when the directory is
 * down.
 */
package xyz.lanlevio.merchant.rest;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import xyz.lanlevio.merchant.api.port.BottinIdentityPort;

class IdentityTest extends MerchantTestSupport {

    private static final String AVAILABILITY = "/api/v1/merchant/identity/username-availability?username=";
    private static final String REACH = "/api/v1/merchant/identity/reach";

    @Autowired
    private BottinIdentityPort bottin;

    /**
     * Gives names such as shop- followed by eight lowercase hex characters, so each run adds new
     * names to the directory that the tests share.
     */
    static String newUsername() {
        return "shop-" + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void usernameAvailabilityChecksTheFormatThenTheDirectory() throws Exception {
        String pubkey = newPubkey();
        String taken = newUsername();
        bottin.register(taken, "shop.localhost", newPubkey(), List.of());

        // The upper-case query still matches the name taken under another key, and the nip05 comes
        // back in lower case.
        mvc.perform(call(HttpMethod.GET, AVAILABILITY + taken.toUpperCase(), pubkey))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nip05").value(taken + "@shop.localhost"))
                .andExpect(jsonPath("$.valid").value(true))
                .andExpect(jsonPath("$.available").value(false));
        mvc.perform(call(HttpMethod.GET, AVAILABILITY + newUsername(), pubkey))
                .andExpect(jsonPath("$.available").value(true));
        // The space and the exclamation mark fail the format check, giving 400 with valid false.
        mvc.perform(call(HttpMethod.GET, AVAILABILITY + "bad name!", pubkey))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.valid").value(false));
    }

    @Test
    void reachIsCountedByTheDirectory() throws Exception {
        String pubkey = newPubkey();
        // Two registrations for one key, first over relays a and b and then over b alone, are
        // expected to give a reach count of 2.
        bottin.register(newUsername(), "shop.localhost", pubkey, List.of("wss://a.example", "wss://b.example"));
        bottin.register(newUsername(), "shop.localhost", pubkey, List.of("wss://b.example"));

        mvc.perform(call(HttpMethod.GET, REACH, pubkey))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.pubkey").value(pubkey))
                .andExpect(jsonPath("$.reachCount").value(2));
        mvc.perform(call(HttpMethod.GET, REACH, newPubkey())).andExpect(status().isNotFound());

        // Stopping the directory server makes the route answer 503. The finally block restarts it
        // because STAND_INS is static and used by every later test.
        STAND_INS.bottin().stop();
        try {
            mvc.perform(call(HttpMethod.GET, REACH, pubkey)).andExpect(status().isServiceUnavailable());
        } finally {
            STAND_INS.bottin().start();
        }
    }
}
