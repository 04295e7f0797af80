// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.dto.nostr;

import java.util.List;

public record NostrQueryResponse(List<NostrEventDto> events, int count) {
    public static NostrQueryResponse empty() {
        return new NostrQueryResponse(List.of(), 0);
    }
}
