/*
 * Bounds a JsonQueryCache's entries by evicting the oldest insertion each time a put pushes the
 * size past the cache's limit.
 */
package query;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entries in insertion order; once the map grows past the cache's maxEntries, the oldest entry
 * is dropped.
 */
final class CacheEntryMap extends LinkedHashMap<String, Pair<Long, String>> {
    private final JsonQueryCache cache;

    CacheEntryMap(JsonQueryCache cache) {
        this.cache = cache;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Pair<Long, String>> eldest) {
        // Reads maxEntries on every put, so a changed limit applies from the next insertion; with
        // a limit of 2, a third put drops the first key.
        return size() > cache.maxEntries;
    }
}
