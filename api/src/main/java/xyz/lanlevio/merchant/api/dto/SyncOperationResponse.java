/*
 * List of sync operations with pending and reconciling counts, reusing the bootstrap's operation
 * item. It holds the same data as SyncSection but under different count key names.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record SyncOperationResponse(
        @JsonProperty("operations") List<MerchantBootstrapResponse.SyncOperationDto> operations,
        @JsonProperty("pending_count") int pendingCount,
        @JsonProperty("reconciling_count") int reconcilingCount
) {}
