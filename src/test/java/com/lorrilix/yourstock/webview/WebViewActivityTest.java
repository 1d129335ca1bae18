/*
 * Checks that the main screen's chart and menu items open their web pages, and that
 * WebViewActivity follows its launch extras. click finds the first view in an activity's window
 * whose text matches a string resource and clicks it; StockNewsActivityTest imports it too. The
 * first test walks a table of cases through one main screen, building whichever activity each
 * intent names. The second test builds WebViewActivity from a hand-made intent.
 */
package com.lorrilix.yourstock.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.MainLargeActivity;
import com.lorrilix.yourstock.StandIn;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ads.AdView;
import app.stock.AppConstants;
import standin.FinanceServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    public static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects the views whose text matches the resource string, searching from the window's
        // decor view down.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; with no match, get(0) throws and the test fails.
        found.get(0).performClick();
    }

    @Test
    public void menuItemsOpenTheirPages() throws Exception {
        FinanceServer server = StandIn.start();
        MainLargeActivity main = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        shadowOf(main).clearNextStartedActivities();
        // Each case gives the button's text, the popup item, the page title and the URL that must
        // load. CHART_URL_BASE and QUOTE_PAGE_URL are not among the URLs StandIn.start rebases.
        Object[][] cases = {
                {R.string.str_chart, R.id.menu_yahoo_chart, "Yahoo", AppConstants.CHART_URL_BASE + "D05.SI"},
                {R.string.str_chart, R.id.menu_yahoo_finance, "Yahoo",
                        AppConstants.QUOTE_PAGE_URL + "D05.SI?p=D05.SI&.tsrc=fin-srch"},
                {R.string.str_chart, R.id.menu_bloomberg_finance, "Bloomberg", "https://www.bloomberg.com/quote/D05:SP"},
                {R.string.str_menu, R.id.menu_blog, "Blog", "https://blog.example.com/"},
                {R.string.str_menu, R.id.menu_news, "Stock Exchange Website", "https://www.sgx.com"}};
        for (Object[] c : cases) {
            // Each button opens a popup menu, and the chosen item then starts an activity.
            click(main, (Integer) c[0]);
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction((Integer) c[1], 0);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The started class is read from the intent, so each case may open a different
            // activity.
            Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            WebView web = page.findViewById(R.id.webView);
            assertEquals(c[2], ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(c[3], shadowOf(web).getLastLoadedUrl());
            // Every menu page enables JavaScript and hides the button row.
            assertTrue(web.getSettings().getJavaScriptEnabled());
            assertEquals(View.GONE, page.findViewById(R.id.llButtons).getVisibility());
        }
        server.stop();
    }

    @Test
    public void flagsSetJavaScriptButtonsAndBanner() {
        // The extras turn JavaScript off, ask for the banner and show the back and forward
        // buttons.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://www.sgx.com").putExtra("company", "SGX").putExtra("enableAdmob", true)
                .putExtra("isJavaScript", false).putExtra("buttonLayoutVisibility", true);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getWebViewClient());
        // The banner view is added as the first child of llAdView.
        assertTrue(((ViewGroup) page.findViewById(R.id.llAdView)).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, page.findViewById(R.id.llButtons).getVisibility());
        // The shadow WebView keeps its own history; two entries give back and forward somewhere to
        // move.
        shadowOf(web).pushEntryToHistory("https://www.sgx.com");
        shadowOf(web).pushEntryToHistory("https://www.sgx.com/securities"); // a link followed in the page
        // Back moves one entry back in that history.
        click(page, R.string.str_back);
        assertEquals("https://www.sgx.com", web.getUrl());
        // Forward returns to the later entry.
        click(page, R.string.str_forward);
        assertEquals("https://www.sgx.com/securities", web.getUrl());
    }
}
