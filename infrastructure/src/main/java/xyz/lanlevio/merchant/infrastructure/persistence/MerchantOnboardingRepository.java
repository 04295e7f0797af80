/*
 * Keeps one onboarding row per merchant pubkey and moves it through its lifecycle. startOnboarding
 * creates or resets the row, completeStep appends a step and advances next_step, markCompleted
 * sets the finished status, and updateCompletedSteps overwrites the step list directly.
 * completeStep needs an existing row, so startOnboarding must run first for each merchant.
 * Completed steps live in one text column as comma-separated enum names: stepsToString writes
 * them, and parseSteps reads them back through mapRow. Each SQLException is wrapped in the
 * unchecked MerchantPersistenceException, which the payment account repository below also throws.
 */
package xyz.lanlevio.merchant.infrastructure.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.merchant.api.port.MerchantOnboardingPort;
import xyz.lanlevio.merchant.domain.MerchantOnboardingState;
import xyz.lanlevio.merchant.domain.MerchantOnboardingStatus;
import xyz.lanlevio.merchant.domain.MerchantOnboardingStep;
import xyz.lanlevio.merchant.domain.MerchantResumeMode;

/**
 * JDBC implementation of {@link MerchantOnboardingPort}.
 *
 * <p>Persists onboarding state to the {@code merchant_onboarding_state} table.</p>
 *
 * <h2>Thread safety</h2>
 * <p>Thread-safe — no shared mutable state. Each method obtains a new connection
 * from the data source and closes it immediately after use.</p>
 */
public class MerchantOnboardingRepository implements MerchantOnboardingPort {

    private static final Logger log = LoggerFactory.getLogger(MerchantOnboardingRepository.class);

    /**
     * Each call takes a fresh connection from here. A method that reads and then writes, like
     * completeStep, therefore uses separate connections with no transaction around the pair.
     */
    private final DataSource dataSource;

    public MerchantOnboardingRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        log.info("merchant_onboarding_repository initialized");
    }

    // -------------------------------------------------------------------------
    // Port implementation
    // -------------------------------------------------------------------------

    @Override
    public Optional<MerchantOnboardingState> findByPubkey(String merchantPubkey) {
        String sql = """
                SELECT merchant_pubkey, status, completed_steps, next_step,
                       resume_mode, started_at, completed_at, updated_at
                FROM merchant_onboarding_state
                WHERE merchant_pubkey = ?
                """;
        // Returns the matching row or empty; merchant_pubkey is the upsert's conflict key, so each
        // merchant has at most one row.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, merchantPubkey);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new MerchantPersistenceException("Failed to find onboarding state", e);
        }
        return Optional.empty();
    }

    /**
     * Restarting an existing merchant resets status to IN_PROGRESS, clears completed steps and
     * completed_at, and points next_step back to IDENTITY. started_at is absent from the update
     * list, so the first start time is kept.
     */
    @Override
    public MerchantOnboardingState startOnboarding(String merchantPubkey, MerchantResumeMode resumeMode) {
        // Upsert on merchant_pubkey: a new merchant gets a fresh row and an existing one is reset
        // in place, so calling this twice never fails on the key. The ON CONFLICT target needs a
        // unique constraint on that column.
        String sql = """
                INSERT INTO merchant_onboarding_state
                    (merchant_pubkey, status, completed_steps, next_step, resume_mode, started_at, updated_at)
                VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
                ON CONFLICT (merchant_pubkey) DO UPDATE SET
                    status = EXCLUDED.status,
                    completed_steps = EXCLUDED.completed_steps,
                    next_step = EXCLUDED.next_step,
                    resume_mode = EXCLUDED.resume_mode,
                    completed_at = NULL,
                    updated_at = CURRENT_TIMESTAMP
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, merchantPubkey);
            stmt.setString(2, MerchantOnboardingStatus.IN_PROGRESS.name());
            // Empty text means no completed steps, and parseSteps maps it back to an empty list.
            stmt.setString(3, "");
            stmt.setString(4, MerchantOnboardingStep.IDENTITY.name());
            // resumeMode must be non-null; name() on null throws NullPointerException before the
            // statement runs.
            stmt.setString(5, resumeMode.name());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantPersistenceException("Failed to start onboarding", e);
        }
        log.info("merchant_onboarding_repository started pubkey={} mode={}", truncate(merchantPubkey), resumeMode);
        // Re-reads the row so the returned state carries the database's timestamps, including the
        // earlier started_at that a restart keeps.
        return findByPubkey(merchantPubkey).orElseThrow();
    }

    /**
     * Adds the step at most once, keeping earlier steps in order, then sets next_step to
     * step.next(). It throws MerchantPersistenceException when the merchant has no row. Status is
     * not changed, so markCompleted is still needed to finish. Example: with steps [IDENTITY],
     * completing IDENTITY again leaves [IDENTITY] but still rewrites next_step and updated_at.
     */
    @Override
    public MerchantOnboardingState completeStep(String merchantPubkey, MerchantOnboardingStep step) {
        MerchantOnboardingState current = findByPubkey(merchantPubkey)
                .orElseThrow(() -> new MerchantPersistenceException(
                        "No onboarding state found for " + truncate(merchantPubkey)));

        // Copied into a new ArrayList because the state's list may not allow changes; parseSteps
        // returns List.of() for an empty column.
        List<MerchantOnboardingStep> steps = new ArrayList<>(current.completedSteps());
        if (!steps.contains(step)) {
            steps.add(step);
        }

        // A null from step.next() marks the last step. It is stored as SQL NULL, which mapRow
        // reads back as a null nextStep.
        MerchantOnboardingStep nextStep = step.next();

        String sql = """
                UPDATE merchant_onboarding_state
                SET completed_steps = ?, next_step = ?, updated_at = CURRENT_TIMESTAMP
                WHERE merchant_pubkey = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, stepsToString(steps));
            stmt.setString(2, nextStep != null ? nextStep.name() : null);
            stmt.setString(3, merchantPubkey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantPersistenceException("Failed to complete step", e);
        }

        log.info("merchant_onboarding_repository step_completed pubkey={} step={} next={}",
                truncate(merchantPubkey), step, nextStep);
        return findByPubkey(merchantPubkey).orElseThrow();
    }

    /**
     * Sets status to COMPLETED and stamps completed_at, leaving the steps and next_step as they
     * are. With no row the update changes nothing, and the final orElseThrow throws
     * NoSuchElementException instead of MerchantPersistenceException.
     */
    @Override
    public MerchantOnboardingState markCompleted(String merchantPubkey) {
        String sql = """
                UPDATE merchant_onboarding_state
                SET status = ?, completed_at = CURRENT_TIMESTAMP, updated_at = CURRENT_TIMESTAMP
                WHERE merchant_pubkey = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, MerchantOnboardingStatus.COMPLETED.name());
            stmt.setString(2, merchantPubkey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantPersistenceException("Failed to mark onboarding complete", e);
        }
        log.info("merchant_onboarding_repository completed pubkey={}", truncate(merchantPubkey));
        return findByPubkey(merchantPubkey).orElseThrow();
    }

    /**
     * Writes the step list and next_step exactly as given, with no duplicate check, and neither
     * re-reads nor returns the state. An unknown pubkey updates no row and raises nothing.
     */
    @Override
    public void updateCompletedSteps(String merchantPubkey, List<MerchantOnboardingStep> steps, MerchantOnboardingStep nextStep) {
        String sql = """
                UPDATE merchant_onboarding_state
                SET completed_steps = ?, next_step = ?, updated_at = CURRENT_TIMESTAMP
                WHERE merchant_pubkey = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, stepsToString(steps));
            stmt.setString(2, nextStep != null ? nextStep.name() : null);
            stmt.setString(3, merchantPubkey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantPersistenceException("Failed to update completed steps", e);
        }
    }

    // -------------------------------------------------------------------------
    // Row mapper
    // -------------------------------------------------------------------------

    private MerchantOnboardingState mapRow(ResultSet rs) throws SQLException {
        // Rebuilds the state from one row. valueOf throws IllegalArgumentException for any status,
        // step or resume mode text that matches no enum constant, and null timestamps stay null.
        return MerchantOnboardingState.builder()
                .merchantPubkey(rs.getString("merchant_pubkey"))
                .status(MerchantOnboardingStatus.valueOf(rs.getString("status")))
                .completedSteps(parseSteps(rs.getString("completed_steps")))
                .nextStep(rs.getString("next_step") != null
                        ? MerchantOnboardingStep.valueOf(rs.getString("next_step")) : null)
                .resumeMode(MerchantResumeMode.valueOf(rs.getString("resume_mode")))
                .startedAt(toInstant(rs.getTimestamp("started_at")))
                .completedAt(toInstant(rs.getTimestamp("completed_at")))
                .updatedAt(toInstant(rs.getTimestamp("updated_at")))
                .build();
    }

    /**
     * Reverses stepsToString: null or blank text gives an empty list, and each piece is trimmed
     * with empty ones skipped, so " IDENTITY ," yields [IDENTITY].
     */
    private List<MerchantOnboardingStep> parseSteps(String csv) {
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        return Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(MerchantOnboardingStep::valueOf)
                .collect(Collectors.toList());
    }

    /**
     * Joins enum names with commas and no spaces; an empty list gives the empty string.
     */
    private String stepsToString(List<MerchantOnboardingStep> steps) {
        return steps.stream().map(Enum::name).collect(Collectors.joining(","));
    }

    private Instant toInstant(Timestamp ts) {
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * Log shortening: a string longer than 16 characters becomes its first 8 characters plus
     * "...", and null or shorter strings pass through.
     */
    private String truncate(String s) {
        return (s != null && s.length() > 16) ? s.substring(0, 8) + "..." : s;
    }

    // -------------------------------------------------------------------------
    // Exception
    // -------------------------------------------------------------------------

    /**
     * Unchecked exception for merchant persistence failures.
     */
    public static class MerchantPersistenceException extends RuntimeException {

        /**
         * Thrown without a cause when completeStep finds no row for the merchant.
         */
        public MerchantPersistenceException(String message) {
            super(message);
        }

        public MerchantPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
