// Stand-in for the Stripe Connect adapter, a billing service that is not rebuilt: it keeps one
// account a merchant and its onboarding link. Charges and payouts stay disabled.
package xyz.lanlevio.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StripeConnectStandIn extends HttpStandIn {

    private static final String ACCOUNTS = "/api/v1/stripe/connect/accounts";
    private static final Pattern ACCOUNT = Pattern.compile("(GET|DELETE|POST) " + ACCOUNTS + "/([^/]+?)(/refresh)?");
    private static final Pattern ONBOARDING = Pattern.compile("GET /onboarding/([^/]+)");

    private static final class Account {
        final String id = "acct_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        volatile String returnUrl;
        volatile String onboardingToken;
        volatile boolean detailsSubmitted;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    public StripeConnectStandIn(int port) {
        super(port);
    }

    @Override
    void handle(HttpExchange exchange, String route) throws IOException {
        Matcher account = ACCOUNT.matcher(route);
        Matcher onboarding = ONBOARDING.matcher(route);
        if (route.equals("POST " + ACCOUNTS)) {
            Map<?, ?> request = read(exchange, Map.class);
            String pubkey = (String) request.get("merchant_pubkey");
            send(exchange, 200, startOnboarding(exchange, pubkey, accounts.computeIfAbsent(pubkey, k -> new Account()), request));
        } else if (account.matches()) {
            String pubkey = decode(account.group(2));
            Account held = accounts.get(pubkey);
            if (account.group(1).equals("DELETE")) {
                accounts.remove(pubkey);
                send(exchange, 204, null);
            } else if (account.group(3) == null && account.group(1).equals("GET")) {
                send(exchange, 200, status(exchange, pubkey, held));
            } else if (held == null) {
                send(exchange, 404, Map.of("code", "account_not_found", "message", "No Stripe account for this merchant"));
            } else {
                send(exchange, 200, startOnboarding(exchange, pubkey, held, read(exchange, Map.class)));
            }
        } else if (onboarding.matches()) {
            Account held = accounts.values().stream()
                    .filter(a -> onboarding.group(1).equals(a.onboardingToken)).findFirst().orElse(null);
            if (held == null) {
                send(exchange, 404, Map.of("message", "Unknown onboarding link"));
                return;
            }
            held.detailsSubmitted = true;
            exchange.getResponseHeaders().set("Location", held.returnUrl);
            send(exchange, 302, null);
        } else {
            send(exchange, 404, Map.of("message", "Not found"));
        }
    }

    // Each call gives a new onboarding link; the return URL is where the link leads back to.
    private Map<String, Object> startOnboarding(HttpExchange exchange, String pubkey, Account account, Map<?, ?> request) {
        if (request.get("return_url") != null) {
            account.returnUrl = (String) request.get("return_url");
        }
        account.onboardingToken = UUID.randomUUID().toString();
        return status(exchange, pubkey, account);
    }

    private Map<String, Object> status(HttpExchange exchange, String pubkey, Account account) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("merchant_pubkey", pubkey);
        status.put("stripe_account_id", account == null ? null : account.id);
        status.put("status", account == null ? "not_connected"
                : account.detailsSubmitted ? "details_submitted" : "onboarding_in_progress");
        status.put("onboarding_complete", account != null && account.detailsSubmitted);
        status.put("charges_enabled", false);
        status.put("payouts_enabled", false);
        status.put("details_submitted", account != null && account.detailsSubmitted);
        status.put("default_currency", account == null ? null : "eur");
        status.put("requirements_due", List.of());
        status.put("onboarding_url", account == null ? null
                : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/onboarding/" + account.onboardingToken);
        return status;
    }
}
