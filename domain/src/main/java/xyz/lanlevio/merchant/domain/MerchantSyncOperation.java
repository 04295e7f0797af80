/*
 * Records one merchant sync operation for a resource as an immutable record. Relay acceptance,
 * backend mirroring and pending reconciliation are kept as three independent flags beside a
 * lifecycle status. The compact constructor rejects nulls in the identifying fields and in status,
 * while every other field may stay null or default. isFullySynced combines the three flags without
 * reading status. The Builder collects fields one setter at a time, and build() hands them to the
 * canonical constructor, so the same null checks apply there.
 */
package xyz.lanlevio.merchant.domain;

import java.time.Instant;
import java.util.Objects;

/**
 * Tracks merchant state operations, with relay acceptance kept separate from backend mirror state.
 */
public record MerchantSyncOperation(
        String operationId,
        String merchantPubkey,
        MerchantSyncResourceType resourceType,
        String eventId,
        MerchantSyncStatus status,
        boolean relayAccepted,
        boolean backendMirrored,
        boolean reconciliationPending,
        int retryCount,
        String lastErrorCode,
        String lastErrorMessage,
        Instant createdAt,
        Instant updatedAt
) {
    /**
     * A null in any of these four throws NullPointerException with the component name as its
     * message; eventId, the error fields and both timestamps stay nullable.
     */
    public MerchantSyncOperation {
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(merchantPubkey, "merchantPubkey");
        Objects.requireNonNull(resourceType, "resourceType");
        Objects.requireNonNull(status, "status");
    }

    /**
     * True only for relayAccepted=true, backendMirrored=true and reconciliationPending=false;
     * setting reconciliationPending=true with the other two unchanged gives false. Status is never
     * consulted, so a SYNCED operation with backendMirrored=false still reports false.
     */
    public boolean isFullySynced() {
        return relayAccepted && backendMirrored && !reconciliationPending;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * operationId, merchantPubkey and resourceType have no default, so build() throws unless
         * each has been set.
         */
        private String operationId;
        private String merchantPubkey;
        private MerchantSyncResourceType resourceType;
        private String eventId;
        /**
         * The PENDING default lets a builder that never calls status() pass the constructor's
         * status check; the flags default to false and retryCount to 0.
         */
        private MerchantSyncStatus status = MerchantSyncStatus.PENDING;
        private boolean relayAccepted;
        private boolean backendMirrored;
        private boolean reconciliationPending;
        private int retryCount;
        private String lastErrorCode;
        private String lastErrorMessage;
        private Instant createdAt;
        private Instant updatedAt;

        public Builder operationId(String v) {
            this.operationId = v;
            return this;
        }

        public Builder merchantPubkey(String v) {
            this.merchantPubkey = v;
            return this;
        }

        public Builder resourceType(MerchantSyncResourceType v) {
            this.resourceType = v;
            return this;
        }

        public Builder eventId(String v) {
            this.eventId = v;
            return this;
        }

        public Builder status(MerchantSyncStatus v) {
            this.status = v;
            return this;
        }

        public Builder relayAccepted(boolean v) {
            this.relayAccepted = v;
            return this;
        }

        public Builder backendMirrored(boolean v) {
            this.backendMirrored = v;
            return this;
        }

        public Builder reconciliationPending(boolean v) {
            this.reconciliationPending = v;
            return this;
        }

        public Builder retryCount(int v) {
            this.retryCount = v;
            return this;
        }

        public Builder lastErrorCode(String v) {
            this.lastErrorCode = v;
            return this;
        }

        public Builder lastErrorMessage(String v) {
            this.lastErrorMessage = v;
            return this;
        }

        public Builder createdAt(Instant v) {
            this.createdAt = v;
            return this;
        }

        public Builder updatedAt(Instant v) {
            this.updatedAt = v;
            return this;
        }

        /**
         * Each call creates a new record from the builder's current fields, so the builder can be
         * changed and built again.
         */
        public MerchantSyncOperation build() {
            return new MerchantSyncOperation(
                    operationId,
                    merchantPubkey,
                    resourceType,
                    eventId,
                    status,
                    relayAccepted,
                    backendMirrored,
                    reconciliationPending,
                    retryCount,
                    lastErrorCode,
                    lastErrorMessage,
                    createdAt,
                    updatedAt);
        }
    }
}
