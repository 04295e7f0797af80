/*
 * Wires the merchant service together as Spring beans: repositories over the shared DataSource,
 * HTTP clients for customer-wallet and the Stripe adapter, relay publishing, the onboarding,
 * bootstrap, eligibility and reconciliation use cases, and an authentication filter for the public
 * API. A single NostrQueryPort, by default the one delegating to customer-wallet, feeds the
 * profile port, relay publishing, bootstrap, eligibility and reconciliation, so replacing it
 * changes all of them at once. Schema migrations for the merchant tables run only after every
 * singleton has been instantiated.
 */
package xyz.lanlevio.merchant.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.merchant.api.port.BottinIdentityPort;
import xyz.lanlevio.merchant.api.port.MerchantBootstrapPort;
import xyz.lanlevio.merchant.api.port.MerchantEligibilityPort;
import xyz.lanlevio.merchant.api.port.MerchantOnboardingPort;
import xyz.lanlevio.merchant.api.port.MerchantRelayPublishPort;
import xyz.lanlevio.merchant.api.port.MerchantStripePort;
import xyz.lanlevio.merchant.api.port.MerchantSyncPort;
import xyz.lanlevio.merchant.api.port.SignedEventValidationPort;
import xyz.lanlevio.merchant.api.port.StripeConnectClientPort;
import xyz.lanlevio.merchant.application.BootstrapMerchantUseCase;
import xyz.lanlevio.merchant.application.MerchantEligibilityService;
import xyz.lanlevio.merchant.application.ReconcileMerchantSyncUseCase;
import xyz.lanlevio.merchant.application.SaveOnboardingStepUseCase;
import xyz.lanlevio.merchant.infrastructure.identity.BottinIdentityAdapter;
import xyz.lanlevio.merchant.infrastructure.persistence.MerchantOnboardingRepository;
import xyz.lanlevio.merchant.infrastructure.persistence.MerchantStripeAccountRepository;
import xyz.lanlevio.merchant.infrastructure.persistence.MerchantSyncOperationRepository;
import xyz.lanlevio.merchant.infrastructure.validation.SignedEventValidator;
import xyz.lanlevio.merchant.rest.adapter.DelegatingNostrQueryAdapter;
import xyz.lanlevio.merchant.rest.adapter.DirectRelayPublisher;
import xyz.lanlevio.merchant.rest.adapter.MerchantReconciliationJob;
import xyz.lanlevio.merchant.rest.adapter.MerchantRelayPublishAdapter;
import xyz.lanlevio.merchant.rest.adapter.MerchantStripeConnectAdapterClient;
import xyz.lanlevio.merchant.rest.adapter.NostrBackedProfileAdapter;
import xyz.lanlevio.merchant.rest.client.MerchantBurnClient;
import xyz.lanlevio.merchant.rest.client.MerchantTokenDmClient;

@Configuration
@EnableConfigurationProperties({MerchantStripeAdapterProperties.class, MerchantIdentityProperties.class})
public class MerchantConfiguration {
    private static final Logger log = LoggerFactory.getLogger(MerchantConfiguration.class);

    // Runs the merchant Flyway migrations once all singletons have been instantiated.
    @Bean
    SmartInitializingSingleton merchantMigrations(DataSource dataSource) {
        // Returning a SmartInitializingSingleton defers the migration to
        // afterSingletonsInstantiated, so the repository beans below are constructed before the
        // merchant tables are created or changed.
        return () -> {
            log.info("merchant_config running_merchant_migrations");
            // The separate history table keeps these migrations apart from any other Flyway
            // history in the same database. Baselining at version 0 lets Flyway start on a schema
            // that already has tables but no merchant history, while still applying every
            // migration versioned above 0.
            Flyway.configure()
                .dataSource(dataSource)
                .locations("classpath:db/migration/merchant")
                .table("merchant_flyway_history")
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .load()
                .migrate();
        };
    }

    @Bean
    MerchantOnboardingPort merchantOnboardingPort(DataSource dataSource) {
        // Exposed as its port type, so the beans below inject MerchantOnboardingPort and never the
        // repository class; the sync and Stripe repositories follow the same pattern over the same
        // DataSource.
        return new MerchantOnboardingRepository(dataSource);
    }

    @Bean
    MerchantSyncPort merchantSyncPort(DataSource dataSource) {
        return new MerchantSyncOperationRepository(dataSource);
    }

    @Bean
    MerchantStripePort merchantStripePort(DataSource dataSource) {
        return new MerchantStripeAccountRepository(dataSource);
    }

    @Bean
    StripeConnectClientPort stripeConnectClientPort(RestTemplateBuilder restTemplateBuilder,
                                                    MerchantStripeAdapterProperties properties,
                                                    ObjectMapper objectMapper) {
        // Built from the shared RestTemplateBuilder with no extra default headers, unlike the
        // customer-wallet clients further down.
        RestTemplate restTemplate = restTemplateBuilder.build();
        return new MerchantStripeConnectAdapterClient(restTemplate, properties, objectMapper);
    }

    @Bean
    BottinIdentityPort bottinIdentityPort(
            @Value("${merchant.identity.bottin-base-url:http://localhost:8085}") String bottinBaseUrl,
            @Value("${merchant.identity.bottin-username:}") String bottinUsername,
            @Value("${merchant.identity.bottin-password:}") String bottinPassword,
            @Value("${merchant.identity.nip05-domain:shop.example}") String nip05Domain) {
        // The header stays null unless both username and password are non-empty; only then is it
        // Basic followed by the Base64 of username:password encoded as UTF-8, so an empty password
        // alone also yields a null header.
        String authHeader = null;
        if (!bottinUsername.isEmpty() && !bottinPassword.isEmpty()) {
            authHeader = "Basic " + Base64.getEncoder()
                    .encodeToString((bottinUsername + ":" + bottinPassword).getBytes(StandardCharsets.UTF_8));
        }
        // These @Value defaults match those in MerchantIdentityProperties, but this bean reads the
        // properties directly and does not use that class.
        log.info("merchant_config bottin_identity_adapter created base_url={} nip05_domain={}", bottinBaseUrl, nip05Domain);
        return new BottinIdentityAdapter(bottinBaseUrl, authHeader, nip05Domain);
    }

    @Bean
    SignedEventValidationPort signedEventValidationPort() {
        log.info("merchant_config signed_event_validator created");
        return new SignedEventValidator();
    }

    @Bean
    DirectRelayPublisher directRelayPublisher(
            @Value("${merchant.relay.primary:wss://relay.example}") String primaryRelay,
            @Value("${merchant.relay.urls:}") String extraRelayUrls) {
        List<String> relays = new ArrayList<>();
        relays.add(primaryRelay);
        if (extraRelayUrls != null && !extraRelayUrls.isBlank()) {
            for (String url : extraRelayUrls.split(",")) {
                String trimmed = url.trim();
                if (!trimmed.isEmpty() && !relays.contains(trimmed)) {
                    relays.add(trimmed);
                }
            }
        }
        log.info("merchant_config direct_relay_publisher created relays={}", relays);
        return new DirectRelayPublisher(relays);
    }

    @Bean
    MerchantRelayPublishPort merchantRelayPublishPort(DirectRelayPublisher directRelayPublisher,
                                                      NostrQueryPort nostrQueryPort,
                                                      MerchantSyncPort syncPort) {
        log.info("merchant_config relay_publish_adapter created (direct relay publisher)");
        // Implement RelayPublisher by delegating to DirectRelayPublisher
        MerchantRelayPublishAdapter.RelayPublisher relayPublisher = directRelayPublisher::publishSignedEvent;
        // The adapter receives only the method reference, not the DirectRelayPublisher itself,
        // together with the shared Nostr query port and sync store.
        return new MerchantRelayPublishAdapter(relayPublisher, nostrQueryPort, syncPort);
    }

    @Bean
    BootstrapMerchantUseCase bootstrapMerchantUseCase(MerchantOnboardingPort onboardingPort,
                                                      MerchantSyncPort syncPort,
                                                      MerchantStripePort stripePort,
                                                      ProfilePort profilePort,
                                                      NostrQueryPort nostrQueryPort) {
        log.info("merchant_config bootstrap_use_case created");
        // Bootstrap needs all three repositories plus the profile and Nostr ports, so Spring
        // creates it only after those beans, including the conditional ProfilePort and
        // NostrQueryPort below.
        return new BootstrapMerchantUseCase(onboardingPort, syncPort, stripePort, profilePort, nostrQueryPort);
    }

    @Bean
    SaveOnboardingStepUseCase saveOnboardingStepUseCase(MerchantOnboardingPort onboardingPort) {
        log.info("merchant_config onboarding_use_case created");
        return new SaveOnboardingStepUseCase(onboardingPort);
    }

    @Bean
    ReconcileMerchantSyncUseCase reconcileMerchantSyncUseCase(MerchantSyncPort syncPort,
                                                              NostrQueryPort nostrQueryPort) {
        log.info("merchant_config reconciliation_use_case created (with local store lookup)");
        // The reconciliation job below receives this same instance, so both use the sync store and
        // Nostr port passed in here.
        return new ReconcileMerchantSyncUseCase(syncPort, nostrQueryPort);
    }

    @Bean
    MerchantReconciliationJob merchantReconciliationJob(ReconcileMerchantSyncUseCase reconcileUseCase) {
        // Only the use case is handed over; when and how often it runs is left to
        // MerchantReconciliationJob.
        log.info("merchant_config reconciliation_job created");
        return new MerchantReconciliationJob(reconcileUseCase);
    }

    @Bean
    MerchantBootstrapPort merchantBootstrapPort(BootstrapMerchantUseCase bootstrapUseCase) {
        // The method reference turns the use case into the port, so MerchantBootstrapPort must
        // have a single abstract method whose signature execute matches; callers of the port run
        // the use case directly.
        return bootstrapUseCase::execute;
    }

    @Bean
    MerchantEligibilityPort merchantEligibilityPort(MerchantOnboardingPort onboardingPort,
                                                    ProfilePort profilePort,
                                                    NostrQueryPort nostrQueryPort) {
        log.info("merchant_config eligibility_service created");
        // Eligibility gets the onboarding, profile and Nostr ports but not the sync or Stripe
        // ports.
        return new MerchantEligibilityService(onboardingPort, profilePort, nostrQueryPort);
    }

    @Bean
    @ConditionalOnMissingBean
    ProfilePort nostrBackedProfilePort(NostrQueryPort nostrQueryPort) {
        log.info("merchant_config nostr_backed_profile_port_enabled");
        return new NostrBackedProfileAdapter(nostrQueryPort);
    }

    @Bean
    @ConditionalOnMissingBean
    NostrQueryPort delegatingNostrQueryPort(RestTemplateBuilder restTemplateBuilder,
                                            @Value("${merchant.customer-wallet.base-url:http://customer-wallet:8082}") String walletBaseUrl) {
        log.info("merchant_config delegating_nostr_query_port_enabled wallet_base_url={}", walletBaseUrl);
        // Also conditional, so a NostrQueryPort bean defined elsewhere replaces this one for every
        // consumer above. Its RestTemplate carries no service-id or token headers, unlike the
        // token DM and burn clients.
        RestTemplate restTemplate = restTemplateBuilder.build();
        return new DelegatingNostrQueryAdapter(restTemplate, walletBaseUrl);
    }

    // Stub NostrQueryPort returning empty results; not registered as a bean
    NostrQueryPort emptyNostrQueryPort() {
        return new NostrQueryPort() {
            @Override public NostrQueryResponse query(NostrQueryRequest request) { return NostrQueryResponse.empty(); }
            @Override public Optional<NostrEventDto> findById(String eventId) { return Optional.empty(); }
            @Override public List<NostrEventDto> findByIds(List<String> eventIds) { return List.of(); }
            @Override public NostrQueryResponse search(String query, int limit) { return NostrQueryResponse.empty(); }
            @Override public NostrQueryResponse search(String query, int kind, int limit) { return NostrQueryResponse.empty(); }
            @Override public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) { return Optional.empty(); }
            @Override public List<NostrProfileDto> searchProfiles(String query, int limit) { return List.of(); }
            @Override
            public NostrQueryPort.SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> callback) {
                String subId = UUID.randomUUID().toString();
                return new NostrQueryPort.SubscriptionHandle() {
                    @Override public String id() { return subId; }
                    @Override public boolean isActive() { return false; }
                    @Override public void close() {}
                };
            }
            @Override public void storeEvent(NostrEventDto event) { /* no-op stub */ }
            @Override public NostrQueryPort.CacheStats getCacheStats() { return NostrQueryPort.CacheStats.empty(); }
            @Override public void clearCache() {}
        };
    }

    /**
     * Token DM client for receiving ecash tokens sent via Nostr encrypted DMs.
     * <p>
     * Delegates to customer-wallet internal endpoint for fetching received tokens.
     */
    @Bean
    TokenDmTransferPort tokenDmTransferPort(RestTemplateBuilder restTemplateBuilder,
                                            @Value("${merchant.customer-wallet.base-url:http://customer-wallet:8082}") String baseUrl,
                                            @Value("${merchant.customer-wallet.service-id:merchant-service}") String serviceId,
                                            @Value("${merchant.customer-wallet.service-token:}") String serviceToken) {
        // RestTemplateBuilder is immutable, so defaultHeader returns a new builder and these
        // headers reach only this client's template, never the shared builder; every request this
        // client sends carries X-Service-Id and X-Service-Token.
        RestTemplate restTemplate = restTemplateBuilder
                .defaultHeader("X-Service-Id", serviceId)
                .defaultHeader("X-Service-Token", serviceToken)
                .build();
        log.info("merchant_config token_dm_client created base_url={}", baseUrl);
        return new MerchantTokenDmClient(restTemplate, baseUrl);
    }

    /**
     * Burn client delegating to customer-wallet internal burn-intent endpoint.
     */
    @Bean
    BurnPort burnPort(RestTemplateBuilder restTemplateBuilder,
                      @Value("${merchant.customer-wallet.base-url:http://customer-wallet:8082}") String baseUrl,
                      @Value("${merchant.customer-wallet.service-id:merchant-service}") String serviceId,
                      @Value("${merchant.customer-wallet.service-token:}") String serviceToken) {
        // This is a separate template with the same header setup, reading the same three
        // properties, so the burn and token DM clients address the same customer-wallet with the
        // same service credentials.
        RestTemplate restTemplate = restTemplateBuilder
                .defaultHeader("X-Service-Id", serviceId)
                .defaultHeader("X-Service-Token", serviceToken)
                .build();
        log.info("merchant_config burn_client created base_url={}", baseUrl);
        return new MerchantBurnClient(restTemplate, baseUrl);
    }

    @Bean
    FilterRegistrationBean<xyz.lanlevio.gateway.security.filter.NapProxyAuthFilter> napProxyAuthFilter(
            @Value("${merchant.edge-shared-secret:}") String edgeSharedSecret) {
        FilterRegistrationBean<xyz.lanlevio.gateway.security.filter.NapProxyAuthFilter> reg = new FilterRegistrationBean<>();
        reg.setFilter(new xyz.lanlevio.gateway.security.filter.NapProxyAuthFilter(edgeSharedSecret,
                "MERCHANT_EDGE_SHARED_SECRET"));
        // Only paths under /api/v1/ pass through this filter, and order 1 places it ahead of
        // registered filters with higher order values.
        reg.addUrlPatterns("/api/v1/*");
        reg.setOrder(1);
        // Only whether the value is non-blank is logged, never the value itself.
        log.info("merchant_config nap_proxy_auth_filter registered edge_auth_configured={}",
                edgeSharedSecret != null && !edgeSharedSecret.isBlank());
        return reg;
    }
}
