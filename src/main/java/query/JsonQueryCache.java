/*
 * Keeps string values by key, each stamped with the time it was put, and hands each out at most
 * once. The size limit and expiry time come from flag values read at construction. The backing
 * CacheEntryMap receives this instance and is wrapped for synchronization. Each put stamps the
 * current time and then sweeps out expired entries.
 */
package query;

import android.util.Pair;

import com.google.android.gms.internal.ads.au;
import com.google.android.gms.internal.ads.dy;
import com.google.android.gms.internal.ads.my;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class JsonQueryCache {
    private final Map<String, Pair<Long, String>> entries;
    private final long expiryMillis;
    final int maxEntries;

    public JsonQueryCache() {
        dy<Integer> maxEntriesFlag = my.F4;
        this.maxEntries = au.c().b(maxEntriesFlag).intValue();
        dy<Long> expiryFlag = my.G4;
        this.expiryMillis = au.c().b(expiryFlag).longValue();
        // Both limits are assigned before this instance is handed to the map, so they are already
        // set when it receives them.
        this.entries = Collections.synchronizedMap(new CacheEntryMap(this));
    }

    public final synchronized void put(String key, String value) {
        this.entries.put(key, new Pair<>(u2.j_2.k().a(), value));
        removeExpiredEntries();
    }

    /**
     * The entry is removed on read, so a second take of the same key returns null.
     */
    public final synchronized String take(String key) {
        Pair<Long, String> pair = this.entries.get(key);
        if (pair != null) {
            String value = pair.second;
            this.entries.remove(key);
            return value;
        }
        return null;
    }

    public final synchronized void remove(String key) {
        this.entries.remove(key);
    }

    private final void removeExpiredEntries() {
        long now = u2.j_2.k().a();
        Set<Map.Entry<String, Pair<Long, String>>> entrySet = this.entries.entrySet();
        try {
            Iterator<Map.Entry<String, Pair<Long, String>>> it = entrySet.iterator();
            // The sweep stops at the first entry still within expiry, so only a leading run in
            // iteration order is removed. Example: expiry 1000, now 5000, stamps 3000, 4500, 3500:
            // the first goes, 4500 stops the loop, and 3500 stays.
            while (it.hasNext() && now - it.next().getValue().first.longValue() > this.expiryMillis) {
                it.remove();
            }
        } catch (ConcurrentModificationException e) {
            u2.j_2.h().g(e, "QueryJsonMap.removeExpiredEntries");
        }
    }
}
