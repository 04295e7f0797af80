// Stand-in for the gateway library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;

public interface NostrQueryPort {

    NostrQueryResponse query(NostrQueryRequest request);

    Optional<NostrEventDto> findById(String eventId);

    List<NostrEventDto> findByIds(List<String> eventIds);

    NostrQueryResponse search(String query, int limit);

    NostrQueryResponse search(String query, int kind, int limit);

    Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh);

    List<NostrProfileDto> searchProfiles(String query, int limit);

    SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> callback);

    void storeEvent(NostrEventDto event);

    CacheStats getCacheStats();

    void clearCache();

    interface SubscriptionHandle {
        String id();

        boolean isActive();

        void close();
    }

    record CacheStats(long events) {
        public static CacheStats empty() {
            return new CacheStats(0);
        }
    }
}
