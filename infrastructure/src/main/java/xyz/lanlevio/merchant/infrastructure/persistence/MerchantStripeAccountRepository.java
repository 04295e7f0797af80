/*
 * Keeps one payment-account record per merchant pubkey. save upserts the whole record and re-reads
 * it, updateStatus rewrites only the charge, payout and requirements fields, deleteByPubkey
 * removes the record, and findByPubkey maps a row back through mapRow. Each method opens and
 * closes its own connection, and any SQLException becomes the MerchantPersistenceException
 * declared in MerchantOnboardingRepository.
 */
package xyz.lanlevio.merchant.infrastructure.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.merchant.api.port.MerchantStripePort;
import xyz.lanlevio.merchant.domain.MerchantStripeAccount;

/**
 * JDBC implementation of {@link MerchantStripePort}.
 *
 * <p>Persists Stripe account details to the
 * {@code merchant_stripe_accounts} table.</p>
 *
 * <h2>Thread safety</h2>
 * <p>Thread-safe — no shared mutable state. Each method obtains a new connection
 * from the data source and closes it immediately after use.</p>
 */
public class MerchantStripeAccountRepository implements MerchantStripePort {

    private static final Logger log = LoggerFactory.getLogger(MerchantStripeAccountRepository.class);

    private final DataSource dataSource;

    public MerchantStripeAccountRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        log.info("merchant_stripe_account_repository initialized");
    }

    // -------------------------------------------------------------------------
    // Port implementation
    // -------------------------------------------------------------------------

    @Override
    public Optional<MerchantStripeAccount> findByPubkey(String merchantPubkey) {
        String sql = """
                SELECT merchant_pubkey, stripe_account_id, onboarding_complete,
                       charges_enabled, payouts_enabled, details_submitted,
                       default_currency, requirements_due, created_at, updated_at
                FROM merchant_stripe_accounts
                WHERE merchant_pubkey = ?
                """;
        // Returns the row for this pubkey or empty; the conflict key on merchant_pubkey allows at
        // most one row per merchant.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, merchantPubkey);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException(
                    "Failed to find Stripe account", e);
        }
        return Optional.empty();
    }

    @Override
    public MerchantStripeAccount save(MerchantStripeAccount account) {
        // Upsert keyed on merchant_pubkey: on conflict every column except created_at is replaced,
        // so created_at keeps the first save's time while updated_at moves forward. Any timestamps
        // in the given account are not written, because the database sets both.
        String sql = """
                INSERT INTO merchant_stripe_accounts
                    (merchant_pubkey, stripe_account_id, onboarding_complete,
                     charges_enabled, payouts_enabled, details_submitted,
                     default_currency, requirements_due, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
                ON CONFLICT (merchant_pubkey) DO UPDATE SET
                    stripe_account_id = EXCLUDED.stripe_account_id,
                    onboarding_complete = EXCLUDED.onboarding_complete,
                    charges_enabled = EXCLUDED.charges_enabled,
                    payouts_enabled = EXCLUDED.payouts_enabled,
                    details_submitted = EXCLUDED.details_submitted,
                    default_currency = EXCLUDED.default_currency,
                    requirements_due = EXCLUDED.requirements_due,
                    updated_at = CURRENT_TIMESTAMP
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Parameter positions follow the column list above, so adding a column means changing
            // the list, the VALUES placeholders and these indexes together.
            stmt.setString(1, account.merchantPubkey());
            stmt.setString(2, account.stripeAccountId());
            // Every flag is overwritten on conflict, so saving an account built with false flags
            // clears flags that an earlier save set to true.
            stmt.setBoolean(3, account.onboardingComplete());
            stmt.setBoolean(4, account.chargesEnabled());
            stmt.setBoolean(5, account.payoutsEnabled());
            stmt.setBoolean(6, account.detailsSubmitted());
            stmt.setString(7, account.defaultCurrency());
            stmt.setString(8, account.requirementsDue());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException(
                    "Failed to save Stripe account", e);
        }
        log.info("merchant_stripe_account_repository saved pubkey={}", truncate(account.merchantPubkey()));
        // Re-reads the row so the result carries the database timestamps. orElseThrow throws
        // NoSuchElementException if no row is found between the two statements.
        return findByPubkey(account.merchantPubkey()).orElseThrow();
    }

    /**
     * Changes only charges_enabled, payouts_enabled and requirements_due, leaving
     * onboarding_complete, details_submitted, the account id and the currency as saved. An unknown
     * pubkey updates no row and raises nothing, and a null requirementsDue is stored as SQL NULL.
     */
    @Override
    public void updateStatus(String merchantPubkey, boolean chargesEnabled,
                             boolean payoutsEnabled, String requirementsDue) {
        String sql = """
                UPDATE merchant_stripe_accounts
                SET charges_enabled = ?, payouts_enabled = ?, requirements_due = ?,
                    updated_at = CURRENT_TIMESTAMP
                WHERE merchant_pubkey = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setBoolean(1, chargesEnabled);
            stmt.setBoolean(2, payoutsEnabled);
            stmt.setString(3, requirementsDue);
            stmt.setString(4, merchantPubkey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException(
                    "Failed to update Stripe status", e);
        }
    }

    /**
     * Deleting a pubkey that has no row is not an error; executeUpdate simply affects no rows.
     */
    @Override
    public void deleteByPubkey(String merchantPubkey) {
        String sql = "DELETE FROM merchant_stripe_accounts WHERE merchant_pubkey = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, merchantPubkey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new MerchantOnboardingRepository.MerchantPersistenceException(
                    "Failed to delete Stripe account", e);
        }
    }

    // -------------------------------------------------------------------------
    // Row mapper
    // -------------------------------------------------------------------------

    private MerchantStripeAccount mapRow(ResultSet rs) throws SQLException {
        // JDBC getBoolean returns false for SQL NULL, so a NULL flag reads as false; null
        // timestamps stay null.
        return MerchantStripeAccount.builder()
                .merchantPubkey(rs.getString("merchant_pubkey"))
                .stripeAccountId(rs.getString("stripe_account_id"))
                .onboardingComplete(rs.getBoolean("onboarding_complete"))
                .chargesEnabled(rs.getBoolean("charges_enabled"))
                .payoutsEnabled(rs.getBoolean("payouts_enabled"))
                .detailsSubmitted(rs.getBoolean("details_submitted"))
                .defaultCurrency(rs.getString("default_currency"))
                .requirementsDue(rs.getString("requirements_due"))
                .createdAt(toInstant(rs.getTimestamp("created_at")))
                .updatedAt(toInstant(rs.getTimestamp("updated_at")))
                .build();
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
}
