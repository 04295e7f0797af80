/*
 * Implements the Stripe Connect client port by calling a separate adapter service over HTTP with
 * JSON. Each port method builds a URI from the configured base URL plus a fixed path and passes
 * it, with an optional request record, to one shared exchange helper. The helper returns the
 * response body and turns HTTP error statuses into ResponseStatusException: client errors become
 * 400 and all other error statuses become 502. The message comes from the adapter's JSON error
 * body when it can be read.
 */
package xyz.lanlevio.merchant.rest.adapter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

import xyz.lanlevio.merchant.api.dto.StripeConnectStatus;
import xyz.lanlevio.merchant.api.port.StripeConnectClientPort;
import xyz.lanlevio.merchant.rest.config.MerchantStripeAdapterProperties;

public class MerchantStripeConnectAdapterClient implements StripeConnectClientPort {

    private final RestTemplate restTemplate;
    private final MerchantStripeAdapterProperties properties;
    private final ObjectMapper objectMapper;

    public MerchantStripeConnectAdapterClient(RestTemplate restTemplate,
                                              MerchantStripeAdapterProperties properties,
                                              ObjectMapper objectMapper) {
        this.restTemplate = restTemplate;
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    @Override
    public StripeConnectStatus createOrResume(String merchantPubkey, String returnUrl, String refreshUrl) {
        // Creates a new account or resumes an existing one, sending the pubkey in the body rather
        // than the path.
        URI uri = uri("/api/v1/stripe/connect/accounts");
        return exchange(HttpMethod.POST, uri, new AdapterRequest(merchantPubkey, returnUrl, refreshUrl), StripeConnectStatus.class);
    }

    @Override
    public StripeConnectStatus refresh(String merchantPubkey, String returnUrl, String refreshUrl) {
        // The pubkey is appended to the path as-is; uri builds with encoded=true, so no
        // percent-encoding is applied to it.
        URI uri = uri("/api/v1/stripe/connect/accounts/" + merchantPubkey + "/refresh");
        return exchange(HttpMethod.POST, uri, new AdapterRefreshRequest(returnUrl, refreshUrl), StripeConnectStatus.class);
    }

    @Override
    public StripeConnectStatus getStatus(String merchantPubkey) {
        // GET sends no body, so exchange builds the request entity without one.
        return exchange(HttpMethod.GET, uri("/api/v1/stripe/connect/accounts/" + merchantPubkey), null, StripeConnectStatus.class);
    }

    @Override
    public void disconnect(String merchantPubkey) {
        // Void.class makes the response body discarded; only an error status has an effect here,
        // through the thrown exception.
        exchange(HttpMethod.DELETE, uri("/api/v1/stripe/connect/accounts/" + merchantPubkey), null, Void.class);
    }

    private <T> T exchange(HttpMethod method, URI uri, Object body, Class<T> responseType) {
        try {
            // A null body selects the constructor without a body, so GET and DELETE send no
            // payload.
            RequestEntity<?> request = body == null
                    ? new RequestEntity<>(headers(), method, uri)
                    : new RequestEntity<>(body, headers(), method, uri);
            ResponseEntity<T> response = restTemplate.exchange(request, responseType);
            // The body can be null when the adapter returns no content.
            return response.getBody();
        } catch (HttpStatusCodeException e) {
            // Only HTTP status errors are translated; other RestTemplate failures, such as
            // connection errors, propagate unchanged.
            throw translate(e);
        }
    }

    private MultiValueMap<String, String> headers() {
        // A new header map is built per request, so requests never share one mutable instance.
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("Content-Type", "application/json");
        headers.add("Accept", "application/json");
        return headers;
    }

    private URI uri(String path) {
        // fromHttpUrl needs the base URL to be an absolute http or https URL.
        return UriComponentsBuilder.fromHttpUrl(properties.getBaseUrl())
                .path(path)
                .build(true)
                .toUri();
    }

    private ResponseStatusException translate(HttpStatusCodeException e) {
        AdapterError error = null;
        try {
            // The error body is parsed leniently; a non-JSON or empty body leaves error null.
            error = objectMapper.readValue(e.getResponseBodyAsByteArray(), AdapterError.class);
        } catch (Exception ignored) {
            // Preserve the original HTTP failure when the adapter body is not JSON.
        }
        // A 404 from the adapter becomes 400 BAD_REQUEST. A 500 or 503 becomes 502 BAD_GATEWAY.
        HttpStatus status = e.getStatusCode().is4xxClientError() ? HttpStatus.BAD_REQUEST : HttpStatus.BAD_GATEWAY;
        // The adapter's message is used when present; otherwise a fixed generic message is used.
        String message = error != null && error.message() != null ? error.message() : "Stripe Connect adapter request failed";
        // The original HttpStatusCodeException is kept as the cause, so its status and body remain
        // available for logging.
        return new ResponseStatusException(status, message, e);
    }

    /**
     * JsonProperty maps the fields to the snake_case names the adapter expects, for example
     * merchantPubkey to merchant_pubkey.
     */
    private record AdapterRequest(
            @JsonProperty("merchant_pubkey") String merchantPubkey,
            @JsonProperty("return_url") String returnUrl,
            @JsonProperty("refresh_url") String refreshUrl
    ) {
    }

    private record AdapterRefreshRequest(
            @JsonProperty("return_url") String returnUrl,
            @JsonProperty("refresh_url") String refreshUrl
    ) {
    }

    /**
     * Matches the adapter's error JSON shape, with fields code and message.
     */
    private record AdapterError(
            @JsonProperty("code") String code,
            @JsonProperty("message") String message
    ) {
    }
}
