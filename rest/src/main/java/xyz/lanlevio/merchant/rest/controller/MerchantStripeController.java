/*
 * Serves connect, status, return, refresh and disconnect for the calling merchant's Stripe Connect
 * account under two path prefixes. Each call resolves the caller's pubkey, asks
 * stripeConnectClientPort for the account's state, and mirror() stores that state through
 * stripePort, or deletes the local record when no account id comes back. The stored record plus
 * the adapter's onboarding URL become a StripeStatusResponse. Connect and refresh give the client
 * port a return URL that points back at this controller's /stripe/return with the caller's target
 * encoded; that endpoint syncs again and redirects to the target only when it is a relative path
 * or on the current origin.
 */
package xyz.lanlevio.merchant.rest.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.servlet.view.RedirectView;

import xyz.lanlevio.merchant.api.dto.StripeConnectRequest;
import xyz.lanlevio.merchant.api.dto.StripeConnectStatus;
import xyz.lanlevio.merchant.api.dto.StripeStatusResponse;
import xyz.lanlevio.merchant.api.port.MerchantStripePort;
import xyz.lanlevio.merchant.api.port.StripeConnectClientPort;
import xyz.lanlevio.merchant.domain.MerchantStripeAccount;

@RestController
@RequestMapping({"/api/v1/merchant/stripe", "/api/v1/merchants/stripe"})
public class MerchantStripeController
{
    private static final Logger log = LoggerFactory.getLogger(MerchantStripeController.class);

    private final MerchantStripePort stripePort;
    private final StripeConnectClientPort stripeConnectClientPort;

    public MerchantStripeController(MerchantStripePort stripePort,
                                    StripeConnectClientPort stripeConnectClientPort)
    {
        this.stripePort = stripePort;
        this.stripeConnectClientPort = stripeConnectClientPort;
    }

    @PostMapping("/connect")
    public StripeStatusResponse connect(@RequestBody StripeConnectRequest request,
                                        HttpServletRequest httpRequest)
    {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_stripe_connect pubkey={}", truncate(pubkey));

        // The client's returnUrl is not passed on as is; it becomes the target parameter of a
        // bridge URL on this server, while refreshUrl is passed through unchanged.
        StripeConnectStatus adapterStatus = stripeConnectClientPort.createOrResume(
                pubkey,
                bridgeReturnUrl(httpRequest, pubkey, request.returnUrl()),
                request.refreshUrl()
        );
        // The adapter's state is stored on every connect, so the local record matches what the
        // client port just reported.
        MerchantStripeAccount mirrored = mirror(adapterStatus, pubkey);
        log.info("merchant_stripe_connect_ready pubkey={} account_id={}",
                truncate(pubkey),
                mirrored.stripeAccountId());
        // The onboarding URL comes from the adapter and is not stored, so only calls that hit the
        // adapter can return it.
        return toResponse(mirrored, adapterStatus.onboardingUrl());
    }

    @GetMapping("/status")
    public StripeStatusResponse getStatus()
    {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_stripe_status pubkey={}", truncate(pubkey));
        StripeConnectStatus adapterStatus = stripeConnectClientPort.getStatus(pubkey);
        return toResponse(mirror(adapterStatus, pubkey), adapterStatus.onboardingUrl());
    }

    @GetMapping("/return")
    public RedirectView handleReturn(@RequestParam(value = "target", required = false) String target)
    {
        String merchantPubkey = MerchantAuth.requirePubkey();
        log.info("merchant_stripe_return pubkey={}", truncate(merchantPubkey));
        // Syncs on return so the stored record reflects any onboarding finished before the
        // redirect.
        StripeConnectStatus adapterStatus = stripeConnectClientPort.getStatus(merchantPubkey);
        mirror(adapterStatus, merchantPubkey);
        // A target rejected by redirectTarget falls back to "/settings?stripe=returned".
        String returnTarget = redirectTarget(target);
        String redirect = returnTarget == null
                ? "/settings?stripe=returned"
                : appendStripeReturned(returnTarget);
        // With contextRelative set, a target starting with "/" is resolved against the servlet
        // context path.
        return new RedirectView(redirect, true);
    }

    @GetMapping("/refresh")
    public StripeStatusResponse refresh(
            @RequestParam(value = "return_url", required = false) String returnUrl,
            @RequestParam(value = "refresh_url", required = false) String refreshUrl,
            HttpServletRequest httpRequest)
    {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_stripe_refresh pubkey={}", truncate(pubkey));
        StripeConnectStatus adapterStatus = stripeConnectClientPort.refresh(
                pubkey,
                bridgeReturnUrl(httpRequest, pubkey, returnUrl),
                refreshUrl
        );
        return toResponse(mirror(adapterStatus, pubkey), adapterStatus.onboardingUrl());
    }

    @DeleteMapping("/disconnect")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void disconnect()
    {
        String pubkey = MerchantAuth.requirePubkey();
        log.info("merchant_stripe_disconnect pubkey={}", truncate(pubkey));
        // The remote disconnect runs first; if it throws, the local record is left in place.
        stripeConnectClientPort.disconnect(pubkey);
        stripePort.deleteByPubkey(pubkey);
        log.info("merchant_stripe_disconnected pubkey={}", truncate(pubkey));
    }

    private StripeStatusResponse toResponse(MerchantStripeAccount account, String onboardingUrl)
    {
        if (account == null) {
            return new StripeStatusResponse(
                    "not_connected",
                    null,
                    false,
                    false,
                    false,
                    null,
                    List.of(),
                    null
            );
        }

        return new StripeStatusResponse(
                account.effectiveStatus().name().toLowerCase(),
                account.stripeAccountId(),
                account.chargesEnabled(),
                account.payoutsEnabled(),
                account.detailsSubmitted(),
                account.defaultCurrency(),
                readRequirements(account.requirementsDue()),
                onboardingUrl
        );
    }

    private MerchantStripeAccount mirror(StripeConnectStatus adapterStatus, String merchantPubkey)
    {
        // A missing status or account id counts as no account, so status and refresh calls also
        // delete a local record the adapter no longer reports.
        if (adapterStatus == null || adapterStatus.stripeAccountId() == null) {
            stripePort.deleteByPubkey(merchantPubkey);
            return null;
        }

        // Each save writes the full snapshot, with the requirements list turned into a JSON array
        // string.
        return stripePort.save(MerchantStripeAccount.builder()
                .merchantPubkey(merchantPubkey)
                .stripeAccountId(adapterStatus.stripeAccountId())
                .onboardingComplete(adapterStatus.onboardingComplete())
                .chargesEnabled(adapterStatus.chargesEnabled())
                .payoutsEnabled(adapterStatus.payoutsEnabled())
                .detailsSubmitted(adapterStatus.detailsSubmitted())
                .defaultCurrency(adapterStatus.defaultCurrency())
                .requirementsDue(writeRequirements(adapterStatus.requirementsDue()))
                .build());
    }

    private List<String> readRequirements(String requirementsDue)
    {
        if (requirementsDue == null || requirementsDue.isBlank()) {
            return List.of();
        }
        try {
            // Parses the JSON array string that writeRequirements produces; text that does not
            // parse is returned as a one-item list.
            return new ObjectMapper().readValue(requirementsDue, new TypeReference<List<String>>() { });
        } catch (Exception e) {
            return List.of(requirementsDue);
        }
    }

    private String writeRequirements(List<String> requirementsDue)
    {
        try {
            // A null list is stored as "[]", and a serialization failure also yields "[]".
            return new ObjectMapper().writeValueAsString(requirementsDue == null ? List.of() : requirementsDue);
        } catch (Exception e) {
            return "[]";
        }
    }

    private String bridgeReturnUrl(HttpServletRequest request, String pubkey, String target)
    {
        String baseUrl = request.getScheme() + "://" + request.getServerName()
                + ((request.getServerPort() == 80 || request.getServerPort() == 443)
                ? ""
                : (":" + request.getServerPort()));
        // A blank target becomes /settings; with target "/shop" on the /api/v1/merchant prefix the
        // result is ".../api/v1/merchant/stripe/return?target=%2Fshop".
        String returnTarget = target == null || target.isBlank() ? "/settings" : target;
        String basePath = routeBasePath(request);
        return baseUrl + basePath + "/stripe/return?target="
                + URLEncoder.encode(returnTarget, StandardCharsets.UTF_8);
    }

    private String routeBasePath(HttpServletRequest request)
    {
        String requestUri = request.getRequestURI();
        // Keeps the return URL on the same prefix alias the incoming request used; any other URI
        // falls back to the singular prefix.
        if (requestUri != null && requestUri.startsWith("/api/v1/merchants")) {
            return "/api/v1/merchants";
        }
        return "/api/v1/merchant";
    }

    private String redirectTarget(String target)
    {
        if (target == null || target.isBlank()) {
            return null;
        }
        try {
            URI uri = new URI(target);
            // Without a scheme, a target is accepted only with no authority and a path starting
            // with "/": "/settings" passes, while "//other.example/x" and "settings" are rejected.
            if (uri.getScheme() == null) {
                return uri.getRawAuthority() == null
                        && uri.getRawPath() != null
                        && uri.getRawPath().startsWith("/") ? target : null;
            }
            URI current = ServletUriComponentsBuilder.fromCurrentContextPath().build().toUri();
            return uri.getScheme().equalsIgnoreCase(current.getScheme())
                    && uri.getRawAuthority() != null
                    && uri.getRawAuthority().equalsIgnoreCase(current.getRawAuthority()) ? target : null;
        } catch (URISyntaxException | IllegalStateException e) {
            // Unparseable targets, or no current request to compare against, give null and thus
            // the default redirect.
            return null;
        }
    }

    private String appendStripeReturned(String target)
    {
        // Uses & when a query is already present: "/settings?tab=pay" becomes
        // "/settings?tab=pay&stripe=returned".
        return target.contains("?")
                ? target + "&stripe=returned"
                : target + "?stripe=returned";
    }

    private String truncate(String pubkey)
    {
        // Values over 16 characters are logged as their first 8 plus "..."; shorter values and
        // null pass unchanged.
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
