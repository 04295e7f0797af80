CREATE TABLE merchant_onboarding_state (
    merchant_pubkey TEXT PRIMARY KEY,
    status          VARCHAR(32) NOT NULL,
    completed_steps TEXT        NOT NULL DEFAULT '',
    next_step       VARCHAR(32),
    resume_mode     VARCHAR(32) NOT NULL,
    started_at      TIMESTAMP,
    completed_at    TIMESTAMP,
    updated_at      TIMESTAMP
);

CREATE TABLE merchant_stripe_accounts (
    merchant_pubkey     TEXT PRIMARY KEY,
    stripe_account_id   VARCHAR(255),
    onboarding_complete BOOLEAN NOT NULL DEFAULT FALSE,
    charges_enabled     BOOLEAN NOT NULL DEFAULT FALSE,
    payouts_enabled     BOOLEAN NOT NULL DEFAULT FALSE,
    details_submitted   BOOLEAN NOT NULL DEFAULT FALSE,
    default_currency    VARCHAR(16),
    requirements_due    TEXT,
    created_at          TIMESTAMP,
    updated_at          TIMESTAMP
);

CREATE TABLE merchant_sync_operations (
    operation_id           VARCHAR(64) PRIMARY KEY,
    merchant_pubkey        TEXT NOT NULL,
    resource_type          VARCHAR(32) NOT NULL,
    event_id               VARCHAR(64),
    status                 VARCHAR(32) NOT NULL,
    relay_accepted         BOOLEAN NOT NULL DEFAULT FALSE,
    backend_mirrored       BOOLEAN NOT NULL DEFAULT FALSE,
    reconciliation_pending BOOLEAN NOT NULL DEFAULT FALSE,
    retry_count            INTEGER NOT NULL DEFAULT 0,
    last_error_code        VARCHAR(64),
    last_error_message     VARCHAR(500),
    created_at             TIMESTAMP,
    updated_at             TIMESTAMP
);

CREATE INDEX merchant_sync_operations_merchant_status ON merchant_sync_operations (merchant_pubkey, status);

CREATE TABLE shedlock (
    name       VARCHAR(64)  PRIMARY KEY,
    lock_until TIMESTAMP    NOT NULL,
    locked_at  TIMESTAMP    NOT NULL,
    locked_by  VARCHAR(255) NOT NULL
);
