/*
 * Keeps Nostr events in two concurrent maps, one keyed by event id and one holding each author's
 * events, and answers filter queries from them. storeEvent keeps both maps in step. It drops
 * events without an id, applies the replaceable-event rule through removeReplaceable, and indexes
 * each id once. query walks either the named authors' lists or every held event, keeps those that
 * pass matchesFilter, sorts them newest first and applies the limit. getProfile builds a profile
 * only from the newest kind 0 event held for a key.
 */
package xyz.lanlevio.merchant.rest.adapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;

public class InMemoryNostrQueryAdapter implements NostrQueryPort {

    private static final Logger log = LoggerFactory.getLogger(InMemoryNostrQueryAdapter.class);

    /**
     * Every event in this map is also in its author's list under eventsByPubkey.
     */
    private final Map<String, NostrEventDto> eventsById = new ConcurrentHashMap<>();
    /**
     * The lists are CopyOnWriteArrayList, so queries can iterate them while other threads add or
     * remove events.
     */
    private final Map<String, List<NostrEventDto>> eventsByPubkey = new ConcurrentHashMap<>();

    @Override
    public void storeEvent(NostrEventDto event) {
        if (event == null || event.id() == null) {
            return;
        }
        // An older replaceable event than the one held is dropped.
        if (isReplaceable(event.kind()) && !removeReplaceable(event)) {
            return;
        }
        // An id already held is already in its author's list, so it is not added twice.
        if (eventsById.put(event.id(), event) != null) {
            return;
        }
        // Author lists are created on first use and grow in arrival order; query sorts its
        // results, so list order does not matter.
        eventsByPubkey.computeIfAbsent(event.pubkey(), k -> new CopyOnWriteArrayList<>())
                .add(event);
        log.debug("nostr_inmemory_store id={} kind={} pubkey={}",
                event.id(), event.kind(),
                event.pubkey() != null && event.pubkey().length() > 8 ? event.pubkey().substring(0, 8) + "..." : event.pubkey());
    }

    @Override
    public NostrQueryResponse query(NostrQueryRequest request) {
        List<NostrEventDto> results = new ArrayList<>();
        // When authors are given, only their lists are scanned instead of every held event.
        if (request.authors() != null) {
            for (String author : request.authors()) {
                // Unknown authors contribute nothing.
                List<NostrEventDto> authorEvents = eventsByPubkey.getOrDefault(author, List.of());
                for (NostrEventDto event : authorEvents) {
                    if (matchesFilter(event, request)) {
                        results.add(event);
                    }
                }
            }
        } else {
            for (NostrEventDto event : eventsById.values()) {
                if (matchesFilter(event, request)) {
                    results.add(event);
                }
            }
        }
        // Sorts by created_at, newest first.
        results.sort((a, b) -> Long.compare(b.createdAt(), a.createdAt()));
        // A null or non-positive limit means no cap. With 5 matches and limit 2, the two newest
        // are returned.
        int limit = (request.limit() != null && request.limit() > 0) ? request.limit() : results.size();
        if (results.size() > limit) {
            results = results.subList(0, limit);
        }
        return new NostrQueryResponse(results, results.size());
    }

    public Optional<NostrEventDto> findById(String eventId) {
        return Optional.ofNullable(eventsById.get(eventId));
    }

    /**
     * Results keep the order of the given ids rather than being sorted, and unknown ids are
     * dropped.
     */
    public List<NostrEventDto> findByIds(List<String> eventIds) {
        return eventIds.stream()
                .map(eventsById::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public NostrQueryResponse search(String query, int limit) {
        return NostrQueryResponse.empty();
    }

    public NostrQueryResponse search(String query, int kind, int limit) {
        return NostrQueryResponse.empty();
    }

    public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) {
        // Only the event id and created_at of the newest kind 0 event go into the profile; the
        // other profile fields are null. An author with no kind 0 event gives an empty result.
        List<NostrEventDto> authorEvents = eventsByPubkey.getOrDefault(pubkey, List.of());
        return authorEvents.stream()
                .filter(e -> e.kind() == 0)
                .max(Comparator.comparingLong(NostrEventDto::createdAt))
                .map(e -> new NostrProfileDto(pubkey, null, null, null, null, null, null, null, null, e.id(), e.createdAt()));
    }

    public List<NostrProfileDto> searchProfiles(String query, int limit) {
        return List.of();
    }

    public SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> callback) {
        String subId = UUID.randomUUID().toString();
        return new SubscriptionHandle() {
            public String id() { return subId; }
            public boolean isActive() { return false; }
            public void close() { }
        };
    }

    public CacheStats getCacheStats() {
        return CacheStats.empty();
    }

    public void clearCache() {
        eventsById.clear();
        eventsByPubkey.clear();
    }

    private boolean matchesFilter(NostrEventDto event, NostrQueryRequest request) {
        // A null or empty kinds array matches every kind.
        if (request.kinds() != null && request.kinds().length > 0) {
            boolean kindMatch = false;
            for (int kind : request.kinds()) {
                if (event.kind() == kind) {
                    kindMatch = true;
                    break;
                }
            }
            if (!kindMatch) {
                return false;
            }
        }
        if (request.tags() != null) {
            // Every tag entry must match, but any one value within an entry is enough. A leading #
            // on the key is stripped, so #e and e look for the same tag.
            for (Map.Entry<String, String[]> entry : request.tags().entrySet()) {
                String tagName = entry.getKey().startsWith("#")
                        ? entry.getKey().substring(1)
                        : entry.getKey();
                String[] expectedValues = entry.getValue();
                if (!matchesTag(event, tagName, expectedValues)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesTag(NostrEventDto event, String tagName, String[] expectedValues) {
        // Events without tags fail any tag filter.
        if (event.tags() == null) {
            return false;
        }
        for (List<String> tag : event.tags()) {
            // Only the first value of each tag, at index 1, is compared.
            if (tag.size() >= 2 && tag.get(0).equals(tagName)) {
                for (String expected : expectedValues) {
                    if (tag.get(1).equals(expected)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isReplaceable(int kind) {
        return kind == 0 || kind == 3 || kind == 10002 || (kind >= 30000 && kind < 40000);
    }

    /**
     * Returns false when a held event of the same kind and d tag is newer, so the new one is dropped.
     */
    private boolean removeReplaceable(NostrEventDto newEvent) {
        // An author with nothing held has nothing to replace.
        List<NostrEventDto> authorEvents = eventsByPubkey.get(newEvent.pubkey());
        if (authorEvents == null) {
            return true;
        }
        Iterator<NostrEventDto> it = authorEvents.iterator();
        while (it.hasNext()) {
            NostrEventDto existing = it.next();
            if (existing.kind() != newEvent.kind()) {
                continue;
            }
            // In the 30000 to 39999 range, events replace each other only when their d tags are
            // equal; a missing d tag counts as null.
            if (newEvent.kind() >= 30000 && newEvent.kind() < 40000) {
                String newD = getDTag(newEvent);
                String existD = getDTag(existing);
                if (!Objects.equals(newD, existD)) {
                    continue;
                }
            }
            // A strictly newer held event wins. On equal created_at the incoming event replaces
            // the held one.
            if (existing.createdAt() > newEvent.createdAt()) {
                return false;
            }
            // Removed from both maps so they stay in step. Removing through the list during
            // iteration works because the copy-on-write iterator reads a snapshot.
            authorEvents.remove(existing);
            eventsById.remove(existing.id());
        }
        return true;
    }

    private String getDTag(NostrEventDto event) {
        if (event.tags() == null) {
            return null;
        }
        for (List<String> tag : event.tags()) {
            if (tag.size() >= 2 && "d".equals(tag.get(0))) {
                return tag.get(1);
            }
        }
        return null;
    }
}
