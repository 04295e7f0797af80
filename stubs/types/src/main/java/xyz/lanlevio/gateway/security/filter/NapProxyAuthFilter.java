// Stand-in for the edge's sign-in, not a rebuild of it: the edge has already checked the caller's
// NIP-98 signature and forwards the pubkey in X-Nostr-Pubkey, with the shared secret in
// X-Edge-Shared-Secret.
package xyz.lanlevio.gateway.security.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import xyz.lanlevio.gateway.security.auth.SecurityContext;

public class NapProxyAuthFilter extends HttpFilter {

    public static final String PUBKEY_HEADER = "X-Nostr-Pubkey";
    public static final String SECRET_HEADER = "X-Edge-Shared-Secret";

    private final String sharedSecret;
    private final String secretName;

    public NapProxyAuthFilter(String sharedSecret, String secretName) {
        this.sharedSecret = sharedSecret;
        this.secretName = secretName;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (sharedSecret != null && !sharedSecret.isBlank() && !sharedSecret.equals(request.getHeader(SECRET_HEADER))) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Request did not pass the edge (" + secretName + ")");
            return;
        }
        SecurityContext.setCurrentNostrPubkey(request.getHeader(PUBKEY_HEADER));
        try {
            chain.doFilter(request, response);
        } finally {
            SecurityContext.setCurrentNostrPubkey(null);
        }
    }
}
