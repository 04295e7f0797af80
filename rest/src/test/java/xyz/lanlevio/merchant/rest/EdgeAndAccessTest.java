/*
 * Covers the edge guard, which answers 401 unless the shared secret and the forwarded pubkey are
 * both present and correct. It also covers the merchant access check and the migration history and
 * shedlock tables created at start.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

class EdgeAndAccessTest extends MerchantTestSupport {

    private static final String ACCESS_CHECK = "/api/v1/merchant/access-check";

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void startAppliesTheMerchantMigrations() {
        // Only successful migrations are listed, and the shedlock count only needs the table to
        // exist.
        assertThat(jdbc.queryForList("SELECT version FROM merchant_flyway_history WHERE success", String.class))
                .contains("1");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM shedlock", Integer.class)).isNotNull();
    }

    @Test
    void edgeSecretAndForwardedPubkeyAreRequired() throws Exception {
        String pubkey = newPubkey();
        mvc.perform(get(ACCESS_CHECK).header("X-Nostr-Pubkey", pubkey)).andExpect(status().isUnauthorized());
        mvc.perform(get(ACCESS_CHECK).header("X-Nostr-Pubkey", pubkey).header("X-Edge-Shared-Secret", "wrong"))
                .andExpect(status().isUnauthorized());
        mvc.perform(get(ACCESS_CHECK).header("X-Edge-Shared-Secret", EDGE_SECRET))
                .andExpect(status().isUnauthorized());
        // With valid headers the same unknown key passes the guard and is refused with 403 as a
        // non-merchant.
        mvc.perform(call(HttpMethod.GET, "/api/v1/merchants/access-check", pubkey)).andExpect(status().isForbidden());
    }

    @Test
    void accessCheckAdmitsOnlyMerchants() throws Exception {
        String pubkey = newPubkey();
        // A fresh key has no onboarding, no profile and no merchant profile, so no eligibility
        // rule holds.
        mvc.perform(call(HttpMethod.GET, ACCESS_CHECK, pubkey))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("MERCHANT_PROFILE_REQUIRED"));

        // A kind 0 profile with merchant true is enough on its own. The second key passes instead
        // through an active merchant profile, the third rule in MerchantEligibilityService.
        storeEvent(pubkey, 0, List.of(), "{\"name\":\"Shop\",\"merchant\":true}");
        mvc.perform(call(HttpMethod.GET, ACCESS_CHECK, pubkey)).andExpect(status().isNoContent());

        String withMerchantProfile = newPubkey();
        storeEvent(withMerchantProfile, 30078, List.of(List.of("d", "imani:merchant")), "{\"active\":true}");
        mvc.perform(call(HttpMethod.GET, ACCESS_CHECK, withMerchantProfile)).andExpect(status().isNoContent());
    }
}
