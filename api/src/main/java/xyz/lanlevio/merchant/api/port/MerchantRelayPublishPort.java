/*
 * Declares one operation that takes a pubkey, a signed event envelope from an onboarding step
 * request and a resource type, and returns a sync operation record.
 */
package xyz.lanlevio.merchant.api.port;

import xyz.lanlevio.merchant.api.dto.OnboardingStepRequest;
import xyz.lanlevio.merchant.domain.MerchantSyncOperation;
import xyz.lanlevio.merchant.domain.MerchantSyncResourceType;

/**
 * Port for publishing merchant-signed Nostr events to relays.
 */
public interface MerchantRelayPublishPort {

    MerchantSyncOperation publishAndTrack(String pubkey, OnboardingStepRequest.SignedEventEnvelope envelope, MerchantSyncResourceType resourceType);
}
