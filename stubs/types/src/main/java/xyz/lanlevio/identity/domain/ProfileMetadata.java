// Stand-in for the identity library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.identity.domain;

/**
 * A kind 0 profile; merchant is null when the profile does not say.
 */
public record ProfileMetadata(String name, String about, String picture, String nip05, String lud16,
                              String banner, String website, Boolean merchant) {}
