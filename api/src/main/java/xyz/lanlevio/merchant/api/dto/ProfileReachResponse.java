/*
 * Reach count for one identity given as both pubkey and npub, plus a completeness flag and a
 * timestamp string.
 */
package xyz.lanlevio.merchant.api.dto;

public record ProfileReachResponse(
        String pubkey,
        String npub,
        long reachCount,
        boolean complete,
        String calculatedAt
) {
}
