// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.dto.nostr;

import java.util.List;

public record NostrEventDto(String id, String pubkey, long createdAt, int kind, List<List<String>> tags,
                            String content, String sig) {}
