/*
 * One onboarding step submission: a raw JSON payload, an idempotency key and an optional signed
 * event. The settings and completion requests reuse its nested envelope.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public record OnboardingStepRequest(
        @JsonProperty("payload") JsonNode payload,
        @JsonProperty("idempotency_key") String idempotencyKey,
        @JsonProperty("signed_event") SignedEventEnvelope signedEvent
) {

    /**
     * Follows the Nostr event JSON layout, with tags as nested string lists, a long created_at and
     * an int kind.
     */
    public record SignedEventEnvelope(
            @JsonProperty("id") String id,
            @JsonProperty("pubkey") String pubkey,
            @JsonProperty("created_at") long createdAt,
            @JsonProperty("kind") int kind,
            @JsonProperty("tags") List<List<String>> tags,
            @JsonProperty("content") String content,
            @JsonProperty("sig") String sig
    ) {}
}
