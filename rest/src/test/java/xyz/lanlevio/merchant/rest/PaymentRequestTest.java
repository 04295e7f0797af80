/*
 * Tests the merchant payment-request check against the wallet server from STAND_INS. Each test
 * takes a fresh merchant pubkey, posts token DMs to the wallet's internal received-tokens route
 * for that merchant, then calls the check endpoint for a list of payment ids. The check is
 * expected to answer one fulfillment per matching DM and to send a burn intent to the wallet for
 * each voucher. The tests read those intents back from the wallet server, filtered by merchant, so
 * intents left by other tests do not count.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class PaymentRequestTest extends MerchantTestSupport {

    /**
     * The constant ends with the query key, so callers append a comma-separated id list directly.
     */
    private static final String CHECK = "/api/v1/merchant/payment-requests/check?payment_ids=";

    /** A token DM reaches the merchant's wallet. */
    private static void receive(String merchant, String tokenJson) throws Exception {
        // The 201 check means a rejected DM fails the test here rather than later as a missing
        // fulfillment.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                        STAND_INS.wallet().baseUrl() + "/internal/v1/wallet/dm/tokens/received?merchant_pubkey=" + merchant))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(tokenJson)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(201);
    }

    private static List<Map<String, Object>> burnIntents(String merchant) {
        // The wallet server keeps burn intents from every test, so only those tagged with this
        // merchant's pubkey are kept.
        return STAND_INS.wallet().burnIntents().stream().filter(i -> merchant.equals(i.get("merchant_pubkey"))).toList();
    }

    @Test
    void checkAnswersFulfillmentsAndBurnsEachVoucherOnce() throws Exception {
        String merchant = newPubkey();
        // faceValue and faceUnit are expected to replace amount and unit in the answer, so 500 sat
        // is reported as 5 eur, and receivedAt comes back as epoch seconds.
        receive(merchant, "{\"eventId\":\"e1\",\"senderPubkey\":\"s1\",\"amount\":500,\"unit\":\"sat\",\"faceValue\":5,"
                + "\"faceUnit\":\"eur\",\"requestId\":\"pr-1\",\"voucherId\":\"v-1\",\"receivedAt\":\"2026-01-01T00:00:00Z\"}");
        // With no face value, the DM's own amount and unit are reported, here 21 msat.
        receive(merchant, "{\"eventId\":\"e2\",\"senderPubkey\":\"s2\",\"amount\":21,\"unit\":\"msat\",\"requestId\":\"pr-2\"}");
        // Without amount or unit, the fulfillment is expected as 0 sat, so those are the defaults.
        receive(merchant, "{\"eventId\":\"e3\",\"senderPubkey\":\"s3\",\"requestId\":\"pr-3\"}");
        // Its requestId is never asked for, so it gives no fulfillment and voucher v-4 must not be
        // burned.
        receive(merchant, "{\"eventId\":\"e4\",\"senderPubkey\":\"s4\",\"amount\":9,\"requestId\":\"other\",\"voucherId\":\"v-4\"}");

        // Running the same check twice and then expecting a single burn intent shows that a
        // voucher already burned is not burned again.
        for (int check = 0; check < 2; check++) {
            // The list holds a space before pr-2, an empty entry and the unknown pr-9, yet only
            // the three received ids come back, so entries are trimmed and blanks and unknown ids
            // are dropped.
            mvc.perform(call(HttpMethod.GET, CHECK + "pr-1, pr-2,pr-3,,pr-9", merchant))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.fulfillments[*].paymentId", containsInAnyOrder("pr-1", "pr-2", "pr-3")))
                    .andExpect(jsonPath("$.fulfillments[?(@.paymentId=='pr-1')].amount").value(5))
                    .andExpect(jsonPath("$.fulfillments[?(@.paymentId=='pr-1')].unit").value("eur"))
                    .andExpect(jsonPath("$.fulfillments[?(@.paymentId=='pr-1')].receivedAt").value(1767225600))
                    .andExpect(jsonPath("$.fulfillments[?(@.paymentId=='pr-2')].amount").value(21))
                    .andExpect(jsonPath("$.fulfillments[?(@.paymentId=='pr-2')].unit").value("msat"))
                    .andExpect(jsonPath("$.fulfillments[?(@.paymentId=='pr-3')].amount").value(0))
                    .andExpect(jsonPath("$.fulfillments[?(@.paymentId=='pr-3')].unit").value("sat"));
        }
        // Only pr-1 carries a voucher among the requested ids, so exactly one intent is expected
        // despite two checks.
        assertThat(burnIntents(merchant)).singleElement()
                .satisfies(intent -> assertThat(intent).containsEntry("voucher_id", "v-1").containsEntry("amount", 5)
                        .containsEntry("unit", "eur"));
    }

    @Test
    void aFailedBurnIntentIsRetriedOnTheNextCheck() throws Exception {
        String merchant = newPubkey();
        receive(merchant, "{\"eventId\":\"e5\",\"senderPubkey\":\"s5\",\"amount\":3,\"requestId\":\"pr-5\",\"voucherId\":\"v-5\"}");

        // The finally block resets the refusal because the wallet server is shared with the other
        // tests.
        STAND_INS.wallet().refuseBurnIntents(true);
        try {
            mvc.perform(call(HttpMethod.GET, CHECK + "pr-5", merchant))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.fulfillments[0].paymentId").value("pr-5"));
        } finally {
            STAND_INS.wallet().refuseBurnIntents(false);
        }
        // The check still answered the fulfillment while the wallet refused, so a failed burn does
        // not fail the check.
        assertThat(burnIntents(merchant)).isEmpty();

        // With the wallet accepting again, this second check sends the intent that was refused
        // before.
        mvc.perform(call(HttpMethod.GET, CHECK + "pr-5", merchant)).andExpect(status().isOk());
        assertThat(burnIntents(merchant)).singleElement().satisfies(intent -> assertThat(intent).containsEntry("voucher_id", "v-5"));
    }
}
