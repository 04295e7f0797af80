// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.dto.nostr;

import java.util.Map;

/**
 * A NIP-01 filter: tags are keyed by "#" plus the tag name; a null field places no restriction.
 */
public record NostrQueryRequest(int[] kinds, String[] authors, String[] ids, Map<String, String[]> tags,
                                Long since, Long until, String search, String[] relays, Integer limit) {}
