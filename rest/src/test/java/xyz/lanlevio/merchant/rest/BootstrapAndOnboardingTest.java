/*
 * Checks that the bootstrap route infers onboarding from events already in the store. It also
 * checks that starting onboarding stores that inferred state once, after which later data does not
 * change it.
 */
package xyz.lanlevio.merchant.rest;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import xyz.lanlevio.merchant.api.port.MerchantStripePort;
import xyz.lanlevio.merchant.domain.MerchantStripeAccount;

class BootstrapAndOnboardingTest extends MerchantTestSupport {

    @Autowired
    private MerchantStripePort stripePort;

    /**
     * Seeds a named profile with a lud16, a merchant profile with a description and
     * voucherValidityDays, private settings, and two relays with the second marked read. No lnbits
     * event and no Stripe account are stored.
     */
    private String merchantWithImportedState() {
        String pubkey = newPubkey();
        storeEvent(pubkey, 0, List.of(), "{\"name\":\"Shop\",\"lud16\":\"shop@ln.example\"}");
        storeEvent(pubkey, 30078, List.of(List.of("d", "imani:merchant")), "{\"storeDescription\":\"Bakery\",\"voucherValidityDays\":30}");
        storeEvent(pubkey, 30078, List.of(List.of("d", "imani:settings")), "{\"theme\":\"dark\"}");
        storeEvent(pubkey, 10002, List.of(List.of("r", "wss://a.example"), List.of("r", "wss://b.example", "read")), "");
        return pubkey;
    }

    /**
     * Inference gives identity (profile not empty), business (merchant profile not empty),
     * issuance (voucherValidityDays present) and lightning (the lud16), in enum order. Backup has
     * no rule, so it is the first missing step. The read marker turns the second relay's write
     * flag false.
     */
    @Test
    void bootstrapReturnsTheWholeStateWithInferredOnboarding() throws Exception {
        String pubkey = merchantWithImportedState();
        mvc.perform(call(HttpMethod.GET, "/api/v1/merchant/bootstrap", pubkey))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.pubkey").value(pubkey))
                .andExpect(jsonPath("$.profile.name").value("Shop"))
                .andExpect(jsonPath("$.merchant_profile.storeDescription").value("Bakery"))
                .andExpect(jsonPath("$.private_settings.theme").value("dark"))
                .andExpect(jsonPath("$.relay_list.relays[1].url").value("wss://b.example"))
                .andExpect(jsonPath("$.relay_list.relays[1].write").value(false))
                .andExpect(jsonPath("$.onboarding.status").value("NOT_STARTED"))
                .andExpect(jsonPath("$.onboarding.resume_mode").value("UPGRADE_EXISTING"))
                .andExpect(jsonPath("$.onboarding.completed_steps", contains("identity", "business", "issuance", "lightning")))
                .andExpect(jsonPath("$.onboarding.next_step").value("backup"))
                .andExpect(jsonPath("$.stripe.status").value("not_connected"))
                .andExpect(jsonPath("$.lnbits.lightning_address").value("shop@ln.example"))
                .andExpect(jsonPath("$.lnbits.backup_present").value(false))
                .andExpect(jsonPath("$.portal_capabilities.dashboard").value(false));
    }

    @Test
    void startStoresTheInferredStateOnceAndStatusReadsIt() throws Exception {
        String pubkey = merchantWithImportedState();
        // Before start no state is stored and the status route infers none, so the completed list
        // is empty.
        mvc.perform(call(HttpMethod.GET, "/api/v1/merchant/onboarding/status", pubkey))
                .andExpect(jsonPath("$.status").value("NOT_STARTED"))
                .andExpect(jsonPath("$.completed_steps").isEmpty());

        mvc.perform(call(HttpMethod.POST, "/api/v1/merchant/onboarding/start", pubkey))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("IN_PROGRESS"))
                .andExpect(jsonPath("$.resume_mode").value("UPGRADE_EXISTING"));
        // Inferring again would now count STRIPE as done, yet the second start returns the same
        // four steps, so the state stored by the first start is kept.
        stripePort.save(MerchantStripeAccount.builder().merchantPubkey(pubkey).stripeAccountId("acct_1").build());
        mvc.perform(call(HttpMethod.POST, "/api/v1/merchants/onboarding/start", pubkey))
                .andExpect(jsonPath("$.completed_steps", contains("identity", "business", "issuance", "lightning")));

        mvc.perform(call(HttpMethod.GET, "/api/v1/merchants/onboarding/status", pubkey))
                .andExpect(jsonPath("$.status").value("IN_PROGRESS"))
                .andExpect(jsonPath("$.next_step").value("backup"))
                .andExpect(jsonPath("$.started_at").isNotEmpty());
    }
}
