/*
 * Tests the merchant settings endpoints. A PUT carries each section next to its signed event, and
 * a GET on the plural merchants path is expected to show every section. The nip05 username is
 * expected to be registered through BottinIdentityPort. A second test checks that an incomplete
 * profile is refused with all its errors at once, and that a username held by another pubkey gives
 * a conflict.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import xyz.lanlevio.merchant.api.port.BottinIdentityPort;

class SettingsTest extends MerchantTestSupport {

    private static final String SETTINGS = "/api/v1/merchant/settings";

    @Autowired
    private BottinIdentityPort bottin;

    /**
     * The nip05 uses shop.localhost because the refusal test shows that any other domain is
     * rejected; lud16 is required too.
     */
    private static Map<String, String> profile(String username) {
        return Map.of("display_name", "Shop", "nip05", username + "@shop.localhost", "lud16", "shop@ln.example");
    }

    @Test
    void updatePublishesEverySectionAndReadShowsIt() throws Exception {
        Key key = newKey();
        String username = IdentityTest.newUsername();
        Map<String, Object> request = new HashMap<>();
        // The profile is signed as kind 0 without a d tag, while the other sections below are kind
        // 30078, each with its own d tag.
        section(request, key, "profile", profile(username), 0, null);
        section(request, key, "merchant_profile", Map.of("storeDescription", "Bakery"), 30078, "imani:merchant");
        section(request, key, "private_settings", Map.of("theme", "dark"), 30078, "imani:settings");
        section(request, key, "lnbits", Map.of("wallet", "w1"), 30078, "imani:lnbits");
        // The relay list is the one section signed by hand: kind 10002, whose r tag with the read
        // marker matches read true and write false, and whose content is empty.
        request.put("relay_list", Map.of("relays", List.of(Map.of("url", "wss://relay.one", "read", true, "write", false))));
        request.put("relay_list_signed_event", sign(key, 10002, List.of(List.of("r", "wss://relay.one", "read")), ""));

        mvc.perform(call(HttpMethod.PUT, SETTINGS, key.pubkey(), request)).andExpect(status().isOk());

        // The update goes to the singular merchant path and the read to the plural merchants path,
        // so both routes reach the same settings.
        mvc.perform(call(HttpMethod.GET, "/api/v1/merchants/settings", key.pubkey()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.profile.nip05").value(username + "@shop.localhost"))
                .andExpect(jsonPath("$.merchant_profile.storeDescription").value("Bakery"))
                .andExpect(jsonPath("$.private_settings.theme").value("dark"))
                .andExpect(jsonPath("$.relay_list.relays[0].url").value("wss://relay.one"))
                .andExpect(jsonPath("$.relay_list.relays[0].write").value(false))
                .andExpect(jsonPath("$.lnbits.backup_present").value(true))
                .andExpect(jsonPath("$.lnbits.lightning_address").value("shop@ln.example"))
                .andExpect(jsonPath("$.onboarding.status").value("NOT_STARTED"))
                .andExpect(jsonPath("$.sync.pending_operations").value(0));
        // The username now resolves to this pubkey, so the update registered the nip05 name as
        // well as storing the profile.
        assertThat(bottin.lookupPubkey(username)).isEqualTo(key.pubkey());
    }

    private static void section(Map<String, Object> request, Key key, String name, Map<String, ?> value, int kind,
                                String dTag) throws Exception {
        request.put(name, value);
        // The event content is the JSON of the same value, so the validator's content comparison
        // matches; a null dTag gives an event with no tags.
        request.put(name + "_signed_event", sign(key, kind, dTag == null ? List.of() : List.of(List.of("d", dTag)), json(value)));
    }

    @Test
    void updateRefusesAnIncompleteProfileAndATakenName() throws Exception {
        String pubkey = newPubkey();
        // One request misses display_name and lud16 and uses a wrong domain, and the message must
        // name all three, so validation collects every error before answering.
        mvc.perform(call(HttpMethod.PUT, SETTINGS, pubkey, Map.of("profile", Map.of("nip05", "shop@other.example"))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", allOf(containsString("display_name is required"),
                        containsString("nip05 domain must be shop.localhost"), containsString("lud16 is required"))));

        String taken = IdentityTest.newUsername();
        // Registering the name under another pubkey first makes the PUT answer 409 instead of
        // taking it over.
        bottin.register(taken, "shop.localhost", newPubkey(), List.of());
        mvc.perform(call(HttpMethod.PUT, SETTINGS, pubkey, Map.of("profile", profile(taken))))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.message", containsString("already taken")));
    }
}
