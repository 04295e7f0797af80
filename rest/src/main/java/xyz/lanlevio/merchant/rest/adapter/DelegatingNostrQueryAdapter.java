/*
 * Serves Nostr event queries from a local InMemoryNostrQueryAdapter first and falls back to a
 * wallet service over HTTP, sending RestTemplate POSTs to paths under walletBaseUrl. Writes go to
 * the local cache and then to the remote events endpoint. Reads that miss locally ask the remote
 * query endpoint, and query copies the returned events into the local cache so a repeat query is
 * answered locally. Remote failures of any kind are logged and swallowed, so callers get an empty
 * result instead of an exception. Profile, subscription, statistics and cache-clearing calls touch
 * only the local cache.
 */
package xyz.lanlevio.merchant.rest.adapter;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;

public class DelegatingNostrQueryAdapter implements NostrQueryPort {

    private static final Logger log = LoggerFactory.getLogger(DelegatingNostrQueryAdapter.class);

    private final RestTemplate restTemplate;
    private final String walletBaseUrl;
    /**
     * Each adapter instance creates its own cache, so cached events are not shared between
     * instances and last only as long as this object.
     */
    private final InMemoryNostrQueryAdapter localCache;

    public DelegatingNostrQueryAdapter(RestTemplate restTemplate, String walletBaseUrl) {
        this.restTemplate = restTemplate;
        this.walletBaseUrl = walletBaseUrl;
        this.localCache = new InMemoryNostrQueryAdapter();
    }

    @Override
    public void storeEvent(NostrEventDto event) {
        // The event is stored locally before the remote call, so it stays queryable here even when
        // the POST fails.
        localCache.storeEvent(event);
        try {
            restTemplate.postForEntity(
                    walletBaseUrl + "/api/v1/nostr/events",
                    event,
                    Void.class);
            log.debug("nostr_delegating_store_remote id={}", event.id());
        } catch (Exception e) {
            log.warn("nostr_delegating_store_remote_failed id={} error={}", event.id(), e.getMessage());
        }
    }

    @Override
    public NostrQueryResponse query(NostrQueryRequest request) {
        NostrQueryResponse localResult = localCache.query(request);
        // Any non-empty local result is returned as is, so the remote is asked only when nothing
        // local matches. A request that matches two local events and five remote ones returns just
        // the two.
        if (localResult.events() != null && !localResult.events().isEmpty()) {
            return localResult;
        }
        try {
            QueryResponse response = restTemplate.postForObject(
                    walletBaseUrl + "/api/v1/nostr/query",
                    request,
                    QueryResponse.class);
            if (response != null && response.events != null && !response.events.isEmpty()) {
                for (NostrEventDto event : response.events) {
                    // Each remote event goes through the local storeEvent, which applies its
                    // replaceable-event and duplicate-id rules.
                    localCache.storeEvent(event);
                }
                // The count is the size of the list; the count field sent by the remote is not
                // read.
                return new NostrQueryResponse(response.events, response.events.size());
            }
        } catch (Exception e) {
            log.warn("nostr_delegating_query_remote_failed error={}", e.getMessage());
        }
        return NostrQueryResponse.empty();
    }

    public Optional<NostrEventDto> findById(String eventId) {
        Optional<NostrEventDto> local = localCache.findById(eventId);
        if (local.isPresent()) {
            return local;
        }
        try {
            // The remote is asked with a request whose only values are this one id in an array and
            // a final 1. Only the first returned event is used.
            QueryResponse response = restTemplate.postForObject(
                    walletBaseUrl + "/api/v1/nostr/query",
                    new NostrQueryRequest(null, null, new String[] {eventId}, null, null, null, null, null, 1),
                    QueryResponse.class);
            if (response != null && response.events != null && !response.events.isEmpty()) {
                return Optional.of(response.events.get(0));
            }
        } catch (Exception e) {
            log.warn("nostr_delegating_find_remote_failed id={} error={}", eventId, e.getMessage());
        }
        return Optional.empty();
    }

    public List<NostrEventDto> findByIds(List<String> eventIds) {
        // Looks up each id in order through findById and drops misses, so every id not held
        // locally costs a separate remote request.
        return eventIds.stream().map(this::findById).flatMap(Optional::stream).toList();
    }

    public NostrQueryResponse search(String query, int limit) {
        return NostrQueryResponse.empty();
    }

    public NostrQueryResponse search(String query, int kind, int limit) {
        return NostrQueryResponse.empty();
    }

    public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) {
        return localCache.getProfile(pubkey, refresh);
    }

    public List<NostrProfileDto> searchProfiles(String query, int limit) {
        return List.of();
    }

    public SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> callback) {
        return localCache.subscribe(request, callback);
    }

    public CacheStats getCacheStats() {
        return localCache.getCacheStats();
    }

    public void clearCache() {
        localCache.clearCache();
    }

    /**
     * Target for the JSON body of the remote query endpoint; only events is read.
     */
    private static class QueryResponse {
        public List<NostrEventDto> events;
        public int count;
    }
}
