package query;

import static org.junit.Assert.*;

import android.net.Uri;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The cache CacheFactory makes (cap 10, lifetime 60000 ms) and the functions that add "nas". */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {
    private static JsonQueryCache newCache() {
        return (JsonQueryCache) CacheFactory.getInstance().a();
    }

    @Test
    public void cacheHandsAnEntryOutOnceAndDropsTheEldestPastItsCap() {
        JsonQueryCache cache = newCache();
        cache.put("a", "1");
        assertEquals("1", cache.take("a"));
        assertNull(cache.take("a"));
        for (int i = 0; i <= 10; i++) {
            cache.put("k" + i, "v" + i);
        }
        assertNull(cache.take("k0"));
        assertEquals("v1", cache.take("k1"));
        assertEquals("v10", cache.take("k10"));
    }

    @Test
    public void sweepRemovesOnlyTheLeadingExpiredRun() {
        JsonQueryCache cache = newCache();
        cache.put("a", "a");
        cache.put("b", "b");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        cache.put("a", "a2"); // newer, yet still first in line
        ShadowSystemClock.advanceBy(Duration.ofMillis(60000));
        cache.put("c", "c"); // "a" is exactly 60000 ms old: kept, and the sweep stops there
        assertEquals("b", cache.take("b"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        cache.put("d", "d");
        assertNull(cache.take("a"));
        assertEquals("c", cache.take("c"));
    }

    @Test
    public void functionsAddNasToAUriAndToEachUriOfAList() throws Exception {
        Uri uri = Uri.parse("http://h/p?x=1");
        assertEquals("n", JsonNasFunction.INSTANCE.a(new JSONObject("{\"nas\":\"n\"}")));
        assertEquals("", JsonNasFunction.INSTANCE.a(new JSONObject("{}")));
        assertEquals("http://h/p?x=1&nas=n", new UriFunction(null, uri).a("n").toString());
        assertSame(uri, new UriFunction(null, uri).a(""));
        List<?> list = (List<?>) new ListFunction(null, List.of(uri, Uri.parse("http://g/"))).a("n");
        assertEquals("[http://h/p?x=1&nas=n, http://g/?nas=n]", list.toString());
    }
}
