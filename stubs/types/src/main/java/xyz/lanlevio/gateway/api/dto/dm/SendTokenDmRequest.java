// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.dto.dm;

public record SendTokenDmRequest() {}
