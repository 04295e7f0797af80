/*
 * Result of a username check: a nip05 string plus separate validity and availability flags.
 */
package xyz.lanlevio.merchant.api.dto;

public record UsernameAvailabilityResponse(
        String username,
        String nip05,
        boolean valid,
        boolean available
) {
}
