/*
 * Drives the onboarding routes after start. Each step is marked by a PUT, and its signed event is
 * published to the relay and tracked as a sync operation. A bad signature or a wrong d tag is
 * refused and leaves no trace. The complete route registers the NIP-05 name in the directory and
 * fails with 409 on a taken name or missing steps.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest.SignedEventEnvelope;
import xyz.lanlevio.merchant.api.port.BottinIdentityPort;
import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

class OnboardingStepsTest extends MerchantTestSupport {

    private static final String ONBOARDING = "/api/v1/merchant/onboarding/";
    /**
     * Carried by both the business and the issuance events, which therefore address the same
     * merchant profile document.
     */
    private static final List<List<String>> MERCHANT_TAG = List.of(List.of("d", "imani:merchant"));

    @Autowired
    private MerchantSyncPort syncPort;

    @Autowired
    private BottinIdentityPort bottin;

    /**
     * Starts onboarding for a fresh key, so that the step routes find a stored state to update.
     */
    private Key startedMerchant() throws Exception {
        Key key = newKey();
        mvc.perform(call(HttpMethod.POST, ONBOARDING + "start", key.pubkey())).andExpect(status().isOk());
        return key;
    }

    @Test
    void eachStepIsMarkedAndItsSignedEventPublishedAndTracked() throws Exception {
        Key key = startedMerchant();
        String pubkey = key.pubkey();
        SignedEventEnvelope profile = sign(key, 0, List.of(), "{\"name\":\"Shop\"}");
        SignedEventEnvelope business = sign(key, 30078, MERCHANT_TAG, "{\"storeDescription\":\"Bakery\"}");
        SignedEventEnvelope issuance = sign(key, 30078, MERCHANT_TAG, "{\"voucherValidityDays\":30}");
        SignedEventEnvelope lnbits = sign(key, 30078, List.of(List.of("d", "imani:lnbits")), "{\"wallet\":\"w1\"}");

        // Steps are sent in the order the state is expected to list them. Backup and stripe carry
        // no signed event, so neither adds a sync operation.
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "identity", pubkey,
                Map.of("payload", Map.of("name", "Shop"), "signed_event", profile))).andExpect(status().isOk());
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "backup", pubkey, Map.of())).andExpect(status().isOk());
        // These three responses go unchecked, and the final stripe response shows that all of them
        // were marked.
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "business", pubkey, Map.of("signed_event", business)));
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "issuance", pubkey, Map.of("signed_event", issuance)));
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "lightning", pubkey, Map.of("signed_event", lnbits)));
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "stripe", pubkey, Map.of()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.completed_steps",
                        contains("identity", "backup", "business", "issuance", "lightning", "stripe")))
                .andExpect(jsonPath("$.next_step").value("review"));

        // The four signed events were accepted by the relay, and each has exactly one sync
        // operation. Every operation is already SYNCED and isFullySynced.
        assertThat(STAND_INS.relay().acceptedIds()).contains(profile.id(), business.id(), issuance.id(), lnbits.id());
        assertThat(syncPort.findByMerchant(pubkey)).hasSize(4)
                .allSatisfy(op -> assertThat(op.status()).isEqualTo(MerchantSyncStatus.SYNCED))
                .allMatch(MerchantSyncOperation::isFullySynced);
        // The merchant profile read back carries the issuance event's voucherValidityDays, and the
        // stored imani:lnbits event makes backup_present true.
        mvc.perform(call(HttpMethod.GET, "/api/v1/merchant/bootstrap", pubkey))
                .andExpect(jsonPath("$.merchant_profile.voucherValidityDays").value(30))
                .andExpect(jsonPath("$.lnbits.backup_present").value(true));
    }

    @Test
    void aRefusedSignedEventMarksNothing() throws Exception {
        Key key = startedMerchant();
        SignedEventEnvelope own = sign(key, 0, List.of(), "{}");
        // Keeps every field of a valid event but takes the signature from another key's event, so
        // the id still matches and only the signature check fails.
        SignedEventEnvelope badSignature = new SignedEventEnvelope(own.id(), own.pubkey(), own.createdAt(), 0,
                List.of(), "{}", sign(newKey(), 0, List.of(), "{}").sig());
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "identity", key.pubkey(), Map.of("signed_event", badSignature)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("SIGNATURE_INVALID"));
        // A validly signed event fails only because its d tag is imani:settings instead of the
        // merchant tag.
        SignedEventEnvelope settingsTag = sign(key, 30078, List.of(List.of("d", "imani:settings")), "{}");
        mvc.perform(call(HttpMethod.PUT, ONBOARDING + "business", key.pubkey(), Map.of("signed_event", settingsTag)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("DTAG_MISMATCH"));

        // Neither refusal marked a step or created a sync operation.
        mvc.perform(call(HttpMethod.GET, ONBOARDING + "status", key.pubkey()))
                .andExpect(jsonPath("$.completed_steps").isEmpty());
        assertThat(syncPort.findByMerchant(key.pubkey())).isEmpty();
    }

    @Test
    void completePublishesRegistersTheNameAndCompletes() throws Exception {
        Key key = startedMerchant();
        String username = IdentityTest.newUsername();
        // The nip05 domain is elsewhere.example, yet the bare name is found in the directory
        // afterwards.
        Map<String, String> profile = Map.of("name", "Shop", "nip05", username + "@elsewhere.example", "lud16", "shop@ln.example");
        Map<String, String> merchant = Map.of("storeDescription", "Bakery", "issuanceCurrency", "EUR");
        Map<String, Object> request = Map.of(
                "backup_confirmed", true,
                "profile", profile,
                "profile_signed_event", sign(key, 0, List.of(), json(profile)),
                "merchant_profile", merchant,
                "merchant_profile_signed_event", sign(key, 30078, MERCHANT_TAG, json(merchant)));

        mvc.perform(call(HttpMethod.POST, ONBOARDING + "complete", key.pubkey(), request))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("COMPLETED"))
                .andExpect(jsonPath("$.completed_at").isNotEmpty());

        // One registration gives a reach count of 1, and after completion the key passes the
        // access check.
        assertThat(bottin.lookupPubkey(username)).isEqualTo(key.pubkey());
        assertThat(bottin.findReach(key.pubkey()).orElseThrow().reachCount()).isEqualTo(1);
        mvc.perform(call(HttpMethod.GET, "/api/v1/merchant/access-check", key.pubkey())).andExpect(status().isNoContent());
    }

    @Test
    void completeRefusesATakenNameAndMissingSteps() throws Exception {
        Key key = startedMerchant();
        String taken = IdentityTest.newUsername();
        bottin.register(taken, "shop.localhost", newPubkey(), List.of());
        // Registering a taken name directly through the port throws IllegalStateException, which
        // MerchantExceptionHandler turns into a 409 that keeps the message.
        assertThatThrownBy(() -> bottin.register(taken, "shop.localhost", key.pubkey(), List.of()))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("already taken");
        Map<String, String> profile = Map.of("name", "Shop", "nip05", taken + "@shop.localhost");
        // The name conflict is reported even though this request carries no merchant profile and
        // no backup confirmation.
        mvc.perform(call(HttpMethod.POST, ONBOARDING + "complete", key.pubkey(),
                        Map.of("profile", profile, "profile_signed_event", sign(key, 0, List.of(), json(profile)))))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.message", containsString("already taken")));

        // Without a profile there is no name to check, and this merchant has no steps done, so the
        // required-steps conflict follows.
        mvc.perform(call(HttpMethod.POST, ONBOARDING + "complete", key.pubkey(), Map.of("backup_confirmed", true)))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.message", containsString("required steps")));
        // Both failed completions leave the state IN_PROGRESS.
        mvc.perform(call(HttpMethod.GET, ONBOARDING + "status", key.pubkey()))
                .andExpect(jsonPath("$.status").value("IN_PROGRESS"));
    }
}
