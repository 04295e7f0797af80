/*
 * Runs the merchant reconciliation use case on a fixed delay, by default 120000 ms after the
 * previous run ends, and logs the count it returns. The ShedLock lock named
 * merchant-reconciliation lets only one instance run it at a time. Each run holds the lock for at
 * least 30 seconds and at most 10 minutes.
 */
package xyz.lanlevio.merchant.rest.adapter;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

import xyz.lanlevio.merchant.application.ReconcileMerchantSyncUseCase;

public class MerchantReconciliationJob {

    private static final Logger log = LoggerFactory.getLogger(MerchantReconciliationJob.class);

    private final ReconcileMerchantSyncUseCase reconcileUseCase;

    public MerchantReconciliationJob(ReconcileMerchantSyncUseCase reconcileUseCase) {
        this.reconcileUseCase = reconcileUseCase;
    }

    @Scheduled(fixedDelayString = "${merchant.reconciliation.interval-ms:120000}")
    @SchedulerLock(name = "merchant-reconciliation", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void reconcile() {
        // Failures are logged with their stack trace and not rethrown. A run that processes
        // nothing logs nothing.
        try {
            int processed = reconcileUseCase.reconcileAll();
            if (processed > 0) {
                log.info("merchant_reconciliation_job complete processed={}", processed);
            }
        } catch (Exception e) {
            log.warn("merchant_reconciliation_job failed error={}", e.getMessage(), e);
        }
    }
}
