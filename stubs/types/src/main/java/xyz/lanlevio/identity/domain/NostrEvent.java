// Stand-in for the identity library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.identity.domain;

public record NostrEvent() {}
