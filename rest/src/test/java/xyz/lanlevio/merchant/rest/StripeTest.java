/*
 * Tests the merchant's Stripe Connect routes against the adapter behind MerchantStripePort.
 * connect creates or resumes an account and returns an onboarding URL. Opening that URL redirects
 * back to the return route with the requested target encoded in it. status and return copy the
 * adapter's account state into the local record, refresh issues a new link, and disconnect removes
 * the account. The singular merchant prefix and the plural merchants prefix are both used.
 */
package xyz.lanlevio.merchant.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import xyz.lanlevio.merchant.api.port.MerchantStripePort;
import xyz.lanlevio.merchant.domain.MerchantStripeAccount;

class StripeTest extends MerchantTestSupport {

    private static final String STRIPE = "/api/v1/merchant/stripe/";

    @Autowired
    private MerchantStripePort stripePort;

    /**
     * The prefix lets a test choose which of the two route prefixes it calls; the onboarding URL
     * is read from the JSON answer.
     */
    private String connect(String pubkey, String prefix) throws Exception {
        String body = mvc.perform(call(HttpMethod.POST, prefix + "connect", pubkey,
                        Map.of("return_url", "/settings?tab=pay", "refresh_url", "/settings")))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.onboarding_url");
    }

    /** Opens the onboarding link as the merchant's browser would; answers where it leads back to. */
    private static String openOnboarding(String url) throws Exception {
        // HttpClient does not follow redirects by default, so the 302 and its Location header stay
        // visible.
        HttpResponse<Void> response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
        assertThat(response.statusCode()).isEqualTo(302);
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void connectCreatesOrResumesTheAccountAndMirrorsIt() throws Exception {
        String pubkey = newPubkey();
        connect(pubkey, STRIPE);
        String accountId = stripePort.findByPubkey(pubkey).orElseThrow().stripeAccountId();
        // The second connect sends only return_url and still gets the account created first, so an
        // existing account is resumed rather than replaced.
        mvc.perform(call(HttpMethod.POST, STRIPE + "connect", pubkey, Map.of("return_url", "/settings")))
                .andExpect(jsonPath("$.status").value("onboarding_in_progress"))
                .andExpect(jsonPath("$.stripe_account_id").value(accountId))
                .andExpect(jsonPath("$.onboarding_url").isNotEmpty());
        assertThat(accountId).startsWith("acct_");
    }

    @Test
    void statusMirrorsTheAdapter() throws Exception {
        String pubkey = newPubkey();
        // The return link carries the return_url as an encoded target, so /settings?tab=pay
        // arrives as %2Fsettings%3Ftab%3Dpay on the plural return path.
        String returnLink = openOnboarding(connect(pubkey, "/api/v1/merchants/stripe/"));
        assertThat(returnLink).isEqualTo("http://localhost/api/v1/merchants/stripe/return?target=%2Fsettings%3Ftab%3Dpay");
        // Opening the onboarding link is what turns details_submitted on, while charges stay
        // disabled.
        mvc.perform(call(HttpMethod.GET, STRIPE + "status", pubkey))
                .andExpect(jsonPath("$.status").value("details_submitted"))
                .andExpect(jsonPath("$.details_submitted").value(true))
                .andExpect(jsonPath("$.charges_enabled").value(false));

        String stale = newPubkey();
        // A local record whose account id the adapter does not know is expected to read as
        // not_connected, and the status call removes it.
        stripePort.save(MerchantStripeAccount.builder().merchantPubkey(stale).stripeAccountId("acct_gone").build());
        mvc.perform(call(HttpMethod.GET, STRIPE + "status", stale))
                .andExpect(jsonPath("$.status").value("not_connected"))
                .andExpect(jsonPath("$.stripe_account_id").doesNotExist());
        assertThat(stripePort.findByPubkey(stale)).isEmpty();
    }

    @Test
    void returnMirrorsThenRedirectsOnlyToASafeTarget() throws Exception {
        String pubkey = newPubkey();
        URI returnLink = URI.create(openOnboarding(connect(pubkey, STRIPE)));
        // The part after target= is decoded back to /settings?tab=pay before being passed as the
        // target parameter.
        String bridgeTarget = URLDecoder.decode(returnLink.getRawQuery().substring("target=".length()), StandardCharsets.UTF_8);
        // The target already has a query, so stripe=returned is joined with an ampersand.
        mvc.perform(call(HttpMethod.GET, returnLink.getRawPath(), pubkey).param("target", bridgeTarget))
                .andExpect(redirectedUrl("/settings?tab=pay&stripe=returned"));
        assertThat(stripePort.findByPubkey(pubkey).orElseThrow().detailsSubmitted()).isTrue();

        // Another host, a protocol-relative address and a path without a leading slash all fall
        // back to /settings, while an absolute address on localhost is kept.
        Map<String, String> targets = Map.of(
                "https://other.example/settings", "/settings?stripe=returned",
                "//other.example/settings", "/settings?stripe=returned",
                "settings", "/settings?stripe=returned",
                "http://localhost/dashboard", "http://localhost/dashboard?stripe=returned");
        for (Map.Entry<String, String> target : targets.entrySet()) {
            mvc.perform(call(HttpMethod.GET, STRIPE + "return", pubkey).param("target", target.getKey()))
                    .andExpect(redirectedUrl(target.getValue()));
        }
        // With no target at all, the return route also falls back to /settings.
        mvc.perform(call(HttpMethod.GET, STRIPE + "return", pubkey)).andExpect(redirectedUrl("/settings?stripe=returned"));
    }

    @Test
    void refreshGivesAFreshLinkAndPassesTheAdapterRefusal() throws Exception {
        String pubkey = newPubkey();
        String first = connect(pubkey, STRIPE);
        String body = mvc.perform(call(HttpMethod.GET, STRIPE + "refresh", pubkey))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Each refresh must produce a new link instead of repeating the one from connect.
        assertThat((String) JsonPath.read(body, "$.onboarding_url")).isNotEqualTo(first);

        // A merchant that never connected gets 400 with the message shown.
        mvc.perform(call(HttpMethod.GET, STRIPE + "refresh", newPubkey()))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("No Stripe account for this merchant"));
    }

    @Test
    void disconnectRemovesTheAccountAtTheAdapterAndLocally() throws Exception {
        String pubkey = newPubkey();
        connect(pubkey, STRIPE);
        // After the 204, both the local record and the status answer show the account gone.
        mvc.perform(call(HttpMethod.DELETE, STRIPE + "disconnect", pubkey)).andExpect(status().isNoContent());
        assertThat(stripePort.findByPubkey(pubkey)).isEmpty();
        mvc.perform(call(HttpMethod.GET, STRIPE + "status", pubkey)).andExpect(jsonPath("$.status").value("not_connected"));
    }
}
