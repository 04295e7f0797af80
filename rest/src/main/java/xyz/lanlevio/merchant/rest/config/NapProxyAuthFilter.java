package xyz.lanlevio.merchant.rest.config;

/**
 * @deprecated Use {@link xyz.lanlevio.gateway.security.filter.NapProxyAuthFilter} directly.
 */
@Deprecated(forRemoval = true)
final class NapProxyAuthFilter {
    /**
     * Private constructor and no members: the type cannot be instantiated and carries only the
     * deprecation notice.
     */
    private NapProxyAuthFilter() {}
}
