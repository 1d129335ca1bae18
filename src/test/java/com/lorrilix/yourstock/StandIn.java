package com.lorrilix.yourstock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPopupMenu;

import app.stock.AppConstants;
import standin.FinanceServer;

/**
 * Starts the finance stand-in on a free port and points the app at it through settings only:
 * AppConstants' URL fields keep their path and query, and the http:// addresses in strings.xml go
 * through the JVM's proxy setting.
 */
public final class StandIn {
    private StandIn() {
    }

    public static FinanceServer start() throws IOException {
        FinanceServer server = FinanceServer.start(0);
        String base = server.base();
        AppConstants.QUOTE_URL = rebase(AppConstants.QUOTE_URL, base);
        AppConstants.QUOTE_URL_EXTENDED = rebase(AppConstants.QUOTE_URL_EXTENDED, base);
        AppConstants.SEARCH_URL = rebase(AppConstants.SEARCH_URL, base);
        AppConstants.NEWS_URL = rebase(AppConstants.NEWS_URL, base);
        AppConstants.FINANCE_NEWS_URL = rebase(AppConstants.FINANCE_NEWS_URL, base);
        AppConstants.RATE_URL = rebase(AppConstants.RATE_URL, base);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    private static String rebase(String url, String base) {
        return base + url.replaceFirst("^https?://[^/]+", "");
    }

    /**
     * Runs the main looper until the condition holds (background fetches post their replies
     * there), failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task already posted to the main looper, so a posted reply is applied
            // before the condition is read. The condition is read once more even after the
            // deadline has passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives background threads time to post their replies; an
                // interrupt is turned into a test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Picks an item of the main screen's settings menu and returns the intent it started.
     */
    public static Intent settingsMenu(MainLargeActivity main, int itemId) {
        // A throwaway View serves as the anchor; Robolectric records the menu that is shown, so
        // the item can be fired without any layout.
        main.showPopupMenu(new View(main));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        // Null when the item started no activity.
        return shadowOf(main).getNextStartedActivity();
    }
}
