/*
 * Stores and reads merchant sync operation records in the merchant_sync_operations table through
 * plain JDBC, with each method opening and closing its own connection. create inserts a PENDING
 * row and then reads it back through findById, so the returned object carries the timestamps the
 * database set. updateStatus and recordError change an existing row in place, and the two merchant
 * listing methods share queryByPubkeyAndStatuses and mapRow. Statuses and resource types are
 * stored as enum names and parsed back with valueOf, and every SQLException is rethrown as
 * MerchantOnboardingRepository.MerchantPersistenceException.
 */
package xyz.lanlevio.merchant.infrastructure.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;
import xyz.lanlevio.merchant.domain.MerchantSyncStatus;

public class MerchantSyncOperationRepository implements MerchantSyncPort {
    private static final Logger log = LoggerFactory.getLogger(MerchantSyncOperationRepository.class);

    /**
     * This is the only state the class holds, and each method gets its own connection inside
     * try-with-resources, so no transaction spans two calls; in create, the insert and the
     * read-back run on separate connections.
     */
    private final DataSource dataSource;

    public MerchantSyncOperationRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        log.info("merchant_sync_operation_repository initialized");
    }

    @Override
    public MerchantSyncOperation create(String merchantPubkey, MerchantSyncResourceType resourceType, String eventId) {
        // The whole random UUID is kept, so ids are always 40 characters: "mso-" plus 36.
        String operationId = "mso-" + UUID.randomUUID();
        // The three flags start false and retry_count starts at 0 in the SQL itself, while
        // last_error_code and last_error_message are left unset, so a fresh row has no error.
        String sql = """
            INSERT INTO merchant_sync_operations
                (operation_id, merchant_pubkey, resource_type, event_id, status,
                 relay_accepted, backend_mirrored, reconciliation_pending,
                 retry_count, created_at, updated_at)
            VALUES (?, ?, ?, ?, ?, false, false, false, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, operationId);
            stmt.setString(2, merchantPubkey);
            stmt.setString(3, resourceType.name());
            stmt.setString(4, eventId);
            stmt.setString(5, MerchantSyncStatus.PENDING.name());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException("Failed to create sync operation", e);
        }
        log.info("merchant_sync_operation_repository created operation_id={} pubkey={} resource={}",
                operationId, truncate(merchantPubkey), resourceType);
        // Reading the row back picks up the database-set created_at and updated_at; if the row
        // cannot be found, orElseThrow throws NoSuchElementException.
        return findById(operationId).orElseThrow();
    }

    @Override
    public Optional<MerchantSyncOperation> findById(String operationId) {
        String sql = """
            SELECT operation_id, merchant_pubkey, resource_type, event_id, status,
                   relay_accepted, backend_mirrored, reconciliation_pending,
                   retry_count, last_error_code, last_error_message, created_at, updated_at
            FROM merchant_sync_operations
            WHERE operation_id = ?
            """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, operationId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row is mapped; with no match the method falls through to
                // Optional.empty().
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException("Failed to find sync operation", e);
        }
        return Optional.empty();
    }

    @Override
    public List<MerchantSyncOperation> findByMerchant(String merchantPubkey) {
        // A null status list means no status filter, so this returns every operation for the
        // merchant, newest first.
        return queryByPubkeyAndStatuses(merchantPubkey, null);
    }

    @Override
    public List<MerchantSyncOperation> findPendingOrReconciling(String merchantPubkey) {
        // These four statuses match the string literals in findMerchantsWithPendingOperations, so
        // the two queries pick out the same operations only while both lists stay in step.
        return queryByPubkeyAndStatuses(merchantPubkey,
                List.of(MerchantSyncStatus.PENDING, MerchantSyncStatus.SYNCING,
                        MerchantSyncStatus.RECONCILING, MerchantSyncStatus.RETRYING));
    }

    @Override
    public void updateStatus(String operationId, MerchantSyncStatus status, boolean relayAccepted, boolean backendMirrored) {
        String sql = """
            UPDATE merchant_sync_operations
            SET status = ?, relay_accepted = ?, backend_mirrored = ?,
                reconciliation_pending = ?, updated_at = CURRENT_TIMESTAMP
            WHERE operation_id = ?
            """;
        // Callers cannot set reconciliation_pending directly; it is true only when the relay
        // accepted but the backend did not mirror, e.g. relay=true, mirror=false gives true,
        // true/true gives false, and relay=false always gives false.
        boolean reconciling = relayAccepted && !backendMirrored;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, status.name());
            stmt.setBoolean(2, relayAccepted);
            stmt.setBoolean(3, backendMirrored);
            stmt.setBoolean(4, reconciling);
            stmt.setString(5, operationId);
            // The affected-row count is ignored, so an unknown operationId updates nothing, raises
            // no error and is still logged as updated.
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException("Failed to update sync status", e);
        }
        log.info("merchant_sync_operation_repository status_updated operation_id={} status={} relay={} mirror={}",
                operationId, status, relayAccepted, backendMirrored);
    }

    @Override
    public void recordError(String operationId, String errorCode, String errorMessage) {
        String sql = """
            UPDATE merchant_sync_operations
            SET last_error_code = ?, last_error_message = ?,
                retry_count = retry_count + 1, updated_at = CURRENT_TIMESTAMP
            WHERE operation_id = ?
            """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, errorCode);
            // Messages longer than 500 characters are cut, e.g. a 620-character message stores its
            // first 500; null passes through unchanged. Each call also adds one to retry_count and
            // leaves status untouched.
            stmt.setString(2, errorMessage != null && errorMessage.length() > 500 ? errorMessage.substring(0, 500) : errorMessage);
            stmt.setString(3, operationId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException("Failed to record sync error", e);
        }
    }

    @Override
    public List<String> findMerchantsWithPendingOperations() {
        String sql = """
            SELECT DISTINCT merchant_pubkey FROM merchant_sync_operations
            WHERE status IN ('PENDING', 'SYNCING', 'RECONCILING', 'RETRYING')
            """;
        // DISTINCT returns each merchant once, and with no ORDER BY the list order is whatever the
        // database returns.
        List<String> pubkeys = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                pubkeys.add(rs.getString("merchant_pubkey"));
            }
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException("Failed to find merchants with pending operations", e);
        }
        return pubkeys;
    }

    private List<MerchantSyncOperation> queryByPubkeyAndStatuses(String merchantPubkey, List<MerchantSyncStatus> statuses) {
        StringBuilder sql = new StringBuilder("""
            SELECT operation_id, merchant_pubkey, resource_type, event_id, status,
                   relay_accepted, backend_mirrored, reconciliation_pending,
                   retry_count, last_error_code, last_error_message, created_at, updated_at
            FROM merchant_sync_operations
            WHERE merchant_pubkey = ?
            """);
        // An empty list is treated the same as null, so the query has no status clause rather than
        // an empty IN ().
        if (statuses != null && !statuses.isEmpty()) {
            // One placeholder per status, e.g. four statuses give "?,?,?,?".
            String placeholders = String.join(",", statuses.stream().map(s -> "?").toList());
            sql.append(" AND status IN (").append(placeholders).append(")");
        }
        sql.append(" ORDER BY created_at DESC");

        List<MerchantSyncOperation> results = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            int paramIdx = 1;
            // Parameter 1 is always the pubkey, so status values bind from index 2 in list order,
            // matching the placeholders appended above.
            stmt.setString(paramIdx++, merchantPubkey);
            if (statuses != null) {
                for (MerchantSyncStatus s : statuses) {
                    stmt.setString(paramIdx++, s.name());
                }
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException("Failed to query sync operations", e);
        }
        return results;
    }

    /**
     * valueOf throws if a stored status or resource type is not a constant of its enum. By JDBC
     * rules, getBoolean gives false and getInt gives 0 for SQL NULL.
     */
    private MerchantSyncOperation mapRow(ResultSet rs) throws SQLException {
        return MerchantSyncOperation.builder()
                .operationId(rs.getString("operation_id"))
                .merchantPubkey(rs.getString("merchant_pubkey"))
                .resourceType(MerchantSyncResourceType.valueOf(rs.getString("resource_type")))
                .eventId(rs.getString("event_id"))
                .status(MerchantSyncStatus.valueOf(rs.getString("status")))
                .relayAccepted(rs.getBoolean("relay_accepted"))
                .backendMirrored(rs.getBoolean("backend_mirrored"))
                .reconciliationPending(rs.getBoolean("reconciliation_pending"))
                .retryCount(rs.getInt("retry_count"))
                .lastErrorCode(rs.getString("last_error_code"))
                .lastErrorMessage(rs.getString("last_error_message"))
                .createdAt(toInstant(rs.getTimestamp("created_at")))
                .updatedAt(toInstant(rs.getTimestamp("updated_at")))
                .build();
    }

    private Instant toInstant(Timestamp ts) {
        // A NULL column stays null instead of failing on the conversion.
        return ts != null ? ts.toInstant() : null;
    }

    private String truncate(String pubkey) {
        // Keys longer than 16 characters are logged as their first 8 characters plus "...", e.g. a
        // 64-character key becomes 11 characters; shorter keys and null are logged as they are.
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
