// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.dto.nostr;

public record NostrProfileDto(String pubkey, String name, String displayName, String about, String picture,
                              String banner, String nip05, String lud16, String website, String eventId,
                              long createdAt) {}
