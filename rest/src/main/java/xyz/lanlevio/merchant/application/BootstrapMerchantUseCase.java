/*
 * Builds one merchant's bootstrap view from the Nostr store and the local ports. It reads the kind
 * 0 profile, the kind 30078 documents tagged imani:merchant and imani:settings, and the kind 10002
 * relay list, and checks whether an imani:lnbits event exists. It adds the Stripe account, the
 * pending or reconciling sync operations and the lud16 from ProfilePort. The view is built first
 * with no onboarding, so that infer can read it, and then rebuilt with either the stored
 * onboarding state or one inferred from the data.
 */
package xyz.lanlevio.merchant.application;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.ProfileMetadata;
import xyz.lanlevio.merchant.api.port.MerchantOnboardingPort;
import xyz.lanlevio.merchant.api.port.MerchantStripePort;
import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.domain.MerchantBootstrapView;
import xyz.lanlevio.merchant.domain.MerchantOnboardingState;
import xyz.lanlevio.merchant.domain.MerchantOnboardingStatus;
import xyz.lanlevio.merchant.domain.MerchantOnboardingStep;
import xyz.lanlevio.merchant.domain.MerchantResumeMode;
import xyz.lanlevio.merchant.domain.MerchantStripeAccount;

/**
 * Gathers the merchant's state from its Nostr events and the local tables. Without a stored
 * onboarding state, one is inferred from that data by the rules that /onboarding/complete applies.
 */
public class BootstrapMerchantUseCase {

    /**
     * Shared by every call, since an ObjectMapper can be used from many threads once it is
     * configured. MAP_TYPE keeps the generic type that a plain Map.class would lose.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final MerchantOnboardingPort onboardingPort;
    private final MerchantSyncPort syncPort;
    private final MerchantStripePort stripePort;
    private final ProfilePort profilePort;
    private final NostrQueryPort nostrQueryPort;

    public BootstrapMerchantUseCase(MerchantOnboardingPort onboardingPort,
                                    MerchantSyncPort syncPort,
                                    MerchantStripePort stripePort,
                                    ProfilePort profilePort,
                                    NostrQueryPort nostrQueryPort) {
        this.onboardingPort = onboardingPort;
        this.syncPort = syncPort;
        this.stripePort = stripePort;
        this.profilePort = profilePort;
        this.nostrQueryPort = nostrQueryPort;
    }

    /**
     * Runs the lookups one after another and blocks on the profile future with join, so a failed
     * profile fetch surfaces here as an unchecked exception.
     */
    public MerchantBootstrapView execute(String pubkey) {
        // Only the existence of an imani:lnbits event is checked, and its content is never parsed.
        MerchantBootstrapView view = new MerchantBootstrapView(
                pubkey,
                content(latest(pubkey, 0, null)),
                content(latest(pubkey, 30078, "imani:merchant")),
                content(latest(pubkey, 30078, "imani:settings")),
                relayList(latest(pubkey, 10002, null)),
                null,
                stripePort.findByPubkey(pubkey).orElse(null),
                syncPort.findPendingOrReconciling(pubkey),
                latest(pubkey, 30078, "imani:lnbits") != null,
                profilePort.getProfile(pubkey).join().map(ProfileMetadata::lud16).orElse(null));
        // A stored state always wins, even when the data now shows more steps done. Inference only
        // fills the gap, and this method does not save what it infers.
        MerchantOnboardingState onboarding = onboardingPort.findByPubkey(pubkey).orElseGet(() -> infer(view));
        return new MerchantBootstrapView(view.pubkey(), view.profile(), view.merchantProfile(), view.privateSettings(),
                view.relayList(), onboarding, view.stripe(), view.pendingSyncOperations(),
                view.lnbitsBackupPresent(), view.lightningAddress());
    }

    /**
     * Walks the steps in enum declaration order, so completedSteps keeps that order and nextStep
     * is the first step not yet done, or null when every step is done. The status is always
     * NOT_STARTED.
     */
    private MerchantOnboardingState infer(MerchantBootstrapView view) {
        List<MerchantOnboardingStep> completed = new ArrayList<>();
        for (MerchantOnboardingStep step : MerchantOnboardingStep.values()) {
            if (isDone(step, view)) {
                completed.add(step);
            }
        }
        return MerchantOnboardingState.builder()
                .merchantPubkey(view.pubkey())
                .status(MerchantOnboardingStatus.NOT_STARTED)
                .resumeMode(view.hasImportedState() ? MerchantResumeMode.UPGRADE_EXISTING : MerchantResumeMode.NEW)
                .completedSteps(completed)
                .nextStep(Arrays.stream(MerchantOnboardingStep.values())
                        .filter(step -> !completed.contains(step)).findFirst().orElse(null))
                .build();
    }

    /**
     * Steps with no case fall to default and never count as done. ISSUANCE only checks that a key
     * is present, so a null value still counts. A merchant profile holding only issuanceCurrency
     * marks both BUSINESS and ISSUANCE done.
     */
    private boolean isDone(MerchantOnboardingStep step, MerchantBootstrapView view) {
        Map<String, Object> merchantProfile = view.merchantProfile();
        return switch (step) {
            case IDENTITY -> view.profile() != null && !view.profile().isEmpty();
            case LIGHTNING -> (view.lightningAddress() != null && !view.lightningAddress().isBlank())
                    || view.lnbitsBackupPresent();
            case BUSINESS -> merchantProfile != null && !merchantProfile.isEmpty();
            case ISSUANCE -> merchantProfile != null && (merchantProfile.containsKey("issuanceCurrency")
                    || merchantProfile.containsKey("issuanceRatio")
                    || merchantProfile.containsKey("voucherValidityDays"));
            case STRIPE -> view.stripe() != null;
            default -> false;
        };
    }

    /**
     * Asks for at most one event of this kind by this author, narrowed to the d tag when one is
     * given. It returns whichever event the query yields first, or null when there is none.
     */
    private NostrEventDto latest(String pubkey, int kind, String dTag) {
        List<NostrEventDto> events = nostrQueryPort.query(new NostrQueryRequest(
                new int[]{kind},
                new String[]{pubkey},
                null,
                dTag == null ? null : Map.of("#d", new String[]{dTag}),
                null, null, null, null,
                1)).events();
        return events == null || events.isEmpty() ? null : events.get(0);
    }

    // Content that is not a JSON object reads as absent.
    private Map<String, Object> content(NostrEventDto event) {
        // Null, empty or whitespace-only content counts as absent without any attempt to parse it.
        if (event == null || event.content() == null || event.content().isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(event.content(), MAP_TYPE);
        } catch (Exception e) {
            return null;
        }
    }

    // The NIP-65 "r" tags as {"relays":[{"url":..., "read":..., "write":...}]}; no marker means both.
    private Map<String, Object> relayList(NostrEventDto event) {
        // A missing event or tag list gives null, but an event with no r tags gives an empty
        // relays list.
        if (event == null || event.tags() == null) {
            return null;
        }
        List<Map<String, Object>> relays = new ArrayList<>();
        for (List<String> tag : event.tags()) {
            if (tag.size() >= 2 && "r".equals(tag.get(0))) {
                String marker = tag.size() > 2 ? tag.get(2) : null;
                Map<String, Object> relay = new LinkedHashMap<>();
                relay.put("url", tag.get(1));
                relay.put("read", !"write".equals(marker));
                relay.put("write", !"read".equals(marker));
                relays.add(relay);
            }
        }
        return Map.of("relays", relays);
    }
}
