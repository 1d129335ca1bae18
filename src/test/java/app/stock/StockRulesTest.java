/*
 * Pins StockPrefs' rules for counting "@@" records, choosing between a stored and a fallback
 * index, the rate prompt's launch thresholds and symbol lookup, plus SymbolNormalizer's cutting
 * rules. The tests share one StockPrefs on the Robolectric application, and the static
 * exchange-list flag is reset after each test.
 */
package app.stock;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StockPrefs' counting, fallback and prompt rules, and SymbolNormalizer's. */
@RunWith(RobolectricTestRunner.class)
public class StockRulesTest {
    private final StockPrefs prefs = new StockPrefs(RuntimeEnvironment.getApplication());

    @After
    public void resetNormalizer() {
        // The flag is static, so without this reset one test's setting would carry into later
        // tests.
        SymbolNormalizer.useExchangeList = false;
    }

    @Test
    public void entryCountingAndIndexFallback() {
        // A fresh list "1" already holds four records.
        assertEquals(4, prefs.countStocks("1"));
        // Splitting on "@@" leaves "a" and "@b", so the stray third "@" does not add a record.
        assertEquals(2, prefs.countEntries("a@@@b"));
        assertEquals(0, prefs.countEntries(""));
        prefs.setStock("1", "");
        assertEquals(0, prefs.countStocks("1"));
        prefs.setStockIndex("a@@b@@c@@");
        // The stored three-record index loses to a four-record fallback here but is returned for a
        // three-record fallback below.
        assertEquals("1@@2@@3@@4@@", prefs.getStockIndex("1@@2@@3@@4@@"));
        assertEquals("a@@b@@c@@", prefs.getStockIndex("x@@y@@z@@"));
    }

    @Test
    public void launchCounterThresholds() {
        // Calls one to nine say no, the tenth and every later call say yes.
        for (int i = 1; i < 10; i++) {
            assertFalse(prefs.shouldPromptRate());
        }
        assertTrue(prefs.shouldPromptRate());
        assertTrue(prefs.shouldPromptRate());
        prefs.resetLaunchCount();
        // After the reset the counter restarts and the next yes comes on the fifteenth call.
        for (int i = 1; i < 15; i++) {
            assertFalse(prefs.shouldPromptRate());
        }
        assertTrue(prefs.shouldPromptRate());
        // Once set, this stops the prompt even past the threshold.
        prefs.setNbRate(true);
        assertFalse(prefs.shouldPromptRate());
    }

    @Test
    public void containsSymbolComparesTheSymbolOnly() {
        prefs.setStock("1", "SES;D05.SI;DBS Group Holdings Ltd;-;-@@bad@@");
        // Only the symbol field is compared: the exchange argument is ignored, and the record
        // without fields ("bad") is passed over without error.
        assertTrue(prefs.containsSymbol("D05.SI", "NYSE"));
        assertFalse(prefs.containsSymbol("D05", "SES"));
        assertFalse(prefs.containsSymbol("DBS Group Holdings Ltd", "SES"));
        prefs.setStock("1", "");
        assertFalse(prefs.containsSymbol("D05.SI", "SES"));
    }

    @Test
    public void normalizerDropsCaretAndCutsAtLastDotUnlessExchangeListed() {
        assertEquals("STI", SymbolNormalizer.normalizeSymbol("^STI", "SES"));
        assertEquals("D05", SymbolNormalizer.normalizeSymbol("D05.SI", "SES"));
        assertEquals("A.B", SymbolNormalizer.normalizeSymbol("A.B.C", "SES"));
        // A dot at the first position is kept, so nothing is cut.
        assertEquals(".X", SymbolNormalizer.normalizeSymbol(".X", "SES"));
        SymbolNormalizer.useExchangeList = true;
        // With the list on, "NYQ" keeps its dotted symbol while "SES" still cuts at the last dot.
        assertEquals("BRK.B", SymbolNormalizer.normalizeSymbol("BRK.B", "NYQ"));
        assertEquals("D05", SymbolNormalizer.normalizeSymbol("D05.SI", "SES"));
    }
}
