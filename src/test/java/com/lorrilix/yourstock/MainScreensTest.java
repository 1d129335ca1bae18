/*
 * Drives MainLargeActivity under Robolectric against a FinanceServer started fresh for each test,
 * waiting on StandIn.waitFor until replies fill the views. It checks the index header and stock
 * pages, the saved stock list, the current page kept across a relaunch, the first-launch reminder,
 * the launch count behind the rate prompt and the three RateActivity choices, the back-twice exit
 * and the chart screen's saved period. StockPrefs reached through activity.settings carries state
 * from one launch to the next within a test.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorrilix.largefontsingaporestock.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.stock.AppConstants;
import app.stock.StockPrefs;
import standin.FinanceServer;

/** The main screen, its reminder and rating prompts, and the chart screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * The colours the change text takes for a rise and for a fall.
     */
    private static final int GREEN = 0xff008000, RED = 0xffff0000;
    private FinanceServer server;

    @Before
    public void startStandIn() throws IOException {
        server = StandIn.start();
    }

    @After
    public void stopStandIn() {
        server.stop();
        // One test switches this static flag off; restoring it keeps later tests on the default
        // source.
        AppConstants.USE_YAHOO_QUOTES = true;
    }

    private static TextView view(View root, int id) {
        return root.findViewById(id);
    }

    private static String text(View root, int id) {
        return view(root, id).getText().toString();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Pages carry the tag "view_pager_key_" plus their index; findViewWithTag gives null for a
     * page the pager has not created.
     */
    private static View page(MainLargeActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.container);
        return pager.findViewWithTag("view_pager_key_" + index);
    }

    /** Launches the main screen and waits for the ^STI header, which only a reply fills. */
    private static MainLargeActivity launch() {
        MainLargeActivity activity = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        StandIn.waitFor(() -> "3,512.34".equals(text(root, R.id.tvLargeIndexPrice)));
        return activity;
    }

    @Test
    public void mainScreenShowsQuotesSavesThemRefreshesAndReopensLastPage() {
        // The controller is kept so the activity can be paused, stopped and destroyed later, which
        // is what saves the current page.
        ActivityController<MainLargeActivity> controller = Robolectric.buildActivity(MainLargeActivity.class).setup();
        MainLargeActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.container);
        // One page for each of the four records in the default list.
        assertEquals(4, pager.getAdapter().getCount());
        View page = page(activity, 0);
        StandIn.waitFor(() -> "3.05".equals(text(page, R.id.tvLargeStockPrice)));
        // ^STI 3512.34 against 3498.10; the header's views come before the pager's
        View header = activity.getWindow().getDecorView();
        assertEquals("3,512.34", text(header, R.id.tvLargeIndexPrice));
        // 3512.34 - 3498.10 = 14.24, a rise, so an up triangle in green; 14.24 / 3498.10 is
        // 0.407%, shown as +0.41%.
        assertEquals("\u25B314.24", text(header, R.id.tvLargeChange));
        assertEquals(GREEN, view(header, R.id.tvLargeChange).getCurrentTextColor());
        assertEquals("+0.41%", text(header, R.id.tvLargeChangePercent));
        // Z74.SI 3.05 against 3.08
        assertEquals("1/4", text(page, R.id.tvStockNumber));
        assertEquals("Z74", text(page, R.id.tvLargeStockSymbol));
        // 3.05 - 3.08 = -0.03, a fall, so a down triangle in red; 0.03 / 3.08 is 0.974%, shown as
        // -0.97%.
        assertEquals("\u25BD0.03", text(page, R.id.tvLargeChange));
        assertEquals(RED, view(page, R.id.tvLargeChange).getCurrentTextColor());
        assertEquals("-0.97%", text(page, R.id.tvLargeStcokChangePercent));
        // An hour and minutes with AM or PM, then one more token with no spaces.
        assertTrue(text(page, R.id.tvLargeStockDateTime).matches("\\d{1,2}:\\d\\d[AP]M \\S+"));
        assertEquals("3.08", text(page, R.id.tvLargeStockOpenPrice));
        assertEquals("3.04", text(page, R.id.tvLargeStockDayLow));
        assertEquals("3.09", text(page, R.id.tvStockDayHigh));
        // The first page names the next symbol and leaves the previous one empty.
        assertEquals("C6L", text(page, R.id.tvNext));
        assertEquals("", text(page, R.id.tvLast));
        // The reply's price and change are written into the fourth and fifth fields of each record
        // of list "1".
        assertEquals("SES;Z74.SI;Singapore Telecommunications Limited;3.05;-0.03@@"
                + "SES;C6L.SI;Singapore Airlines Limited;6.52;+0.04@@"
                + "SES;U11.SI;United Overseas Bank Limited;36.40;-0.12@@"
                + "SES;D05.SI;DBS Group Holdings Ltd;44.86;+0.51@@", activity.settings.getStockList("1"));

        // Blanking the price first means the wait below can only pass once the refresh has filled
        // it again.
        view(page, R.id.tvLargeStockPrice).setText("");
        activity.onRefresh(null);
        StandIn.waitFor(() -> "3.05".equals(text(page, R.id.tvLargeStockPrice)));

        // Page 3 is selected before the teardown, so the relaunch must reopen on it.
        pager.setCurrentItem(3);
        controller.pause().stop().destroy();
        MainLargeActivity again = launch();
        assertEquals(3, ((ViewPager) again.findViewById(R.id.container)).getCurrentItem());
        View last = page(again, 3);
        assertEquals("4/4", text(last, R.id.tvStockNumber));
        assertEquals("D05", text(last, R.id.tvLargeStockSymbol));
        // 44.86 - 0.51 = 44.35 as the earlier price, and 0.51 / 44.35 is 1.15%.
        assertEquals("\u25B30.51", text(last, R.id.tvLargeChange));
        assertEquals("+1.15%", text(last, R.id.tvLargeStcokChangePercent));
        // The last page names the previous symbol and leaves the next one empty.
        assertEquals("U11", text(last, R.id.tvLast));
        assertEquals("", text(last, R.id.tvNext));
    }

    @Test
    public void bundleSourceFillsThePageWhenAdsAreOff() {
        // With the flag off, quotes come from the other source, and the page must still show the
        // same values.
        AppConstants.USE_YAHOO_QUOTES = false;
        MainLargeActivity activity = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        View page = page(activity, 0);
        StandIn.waitFor(() -> "3.05".equals(text(page, R.id.tvLargeStockPrice)));
        assertEquals("\u25BD0.03", text(page, R.id.tvLargeChange));
        assertEquals("-0.97%", text(page, R.id.tvLargeStcokChangePercent));
        assertTrue(text(page, R.id.tvLargeStockDateTime).matches("\\d{1,2}:\\d\\d[AP]M \\S+"));
        assertEquals("3.08", text(page, R.id.tvLargeStockOpenPrice));
        assertEquals("3.04", text(page, R.id.tvLargeStockDayLow));
        assertEquals("3.09", text(page, R.id.tvStockDayHigh));
        assertTrue(activity.settings.getStockList("1").endsWith("SES;D05.SI;DBS Group Holdings Ltd;44.86;+0.51@@"));
    }

    @Test
    public void reminderOnceThenRatePromptOnTenthCountedLaunch() {
        MainLargeActivity first = launch();
        Intent reminder = next();
        // The first launch starts the reminder screen.
        assertEquals(RemindingActivity.class.getName(), reminder.getComponent().getClassName());
        View root = first.getWindow().getDecorView();
        view(root, R.id.tvLargeIndexPrice).setText("-");
        first.onRefresh(null);
        StandIn.waitFor(() -> "3,512.34".equals(text(root, R.id.tvLargeIndexPrice)));
        // A refresh does not start the reminder again.
        assertNull(next());

        StockPrefs prefs = first.settings;
        // The test counts these eight calls and the two launches below as the first ten, so the
        // launch that showed the reminder is not counted.
        for (int i = 1; i <= 8; i++) {
            assertFalse(prefs.shouldPromptRate());
        }
        launch();
        assertNull(next());
        launch();
        Intent rate = next();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());

        // All three choices reuse the intent that started the rate screen.
        RateActivity later = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        later.onLater(null);
        assertTrue(later.isFinishing());
        // Later raises the threshold to 15 and restarts the count, so the very next check says no.
        assertEquals(15, prefs.getMaxLaunchCount());
        assertFalse(prefs.shouldPromptRate());
        RateActivity never = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        never.onNever(null);
        assertTrue(never.isFinishing());
        assertTrue(prefs.getNbRate());
        // Cleared again so that the effect of onRate can be seen on its own.
        prefs.setNbRate(false);
        RateActivity rateNow = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        rateNow.onRate(null);
        assertTrue(rateNow.isFinishing());
        assertTrue(prefs.getNbRate());
        // Rating sets the same flag as Never and also opens the app's store page.
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorrilix.largefontsingaporestock", store.getDataString());

        RemindingActivity ok = Robolectric.buildActivity(RemindingActivity.class, reminder).setup().get();
        // OK only closes the reminder and starts nothing.
        ok.findViewById(R.id.btnOK).performClick();
        assertTrue(ok.isFinishing());
        assertNull(next());
        RemindingActivity app = Robolectric.buildActivity(RemindingActivity.class, reminder).setup().get();
        app.findViewById(R.id.btnApp).performClick();
        assertTrue(app.isFinishing());
        store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The App button opens the store page of a different app id.
        assertEquals("market://details?id=com.sampledev.xwstock", store.getDataString());
    }

    @Test
    public void backTwiceLeavesOnceShowsHint() {
        MainLargeActivity activity = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        activity.onBackPressed();
        // The first back press only shows this hint, and the second one finishes.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Fetches the chart straight from the server, so its pixels can be compared with what the
     * chart screen shows.
     */
    private Bitmap chart(String symbol, String period) throws IOException {
        try (InputStream in = new URL(server.base() + "/finance/getchart?q=" + symbol + "&p=" + period).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Bitmap shown(ImageView image) {
        // Null until an image is set; otherwise the drawable is taken to be a BitmapDrawable.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void chartOpensOnSavedPeriodAndPeriodTapSavesAndReloads() throws IOException {
        MainLargeActivity main = launch();
        // Takes the reminder out of the queue so the next next() returns the chart intent.
        next(); // the reminder
        // The period is saved before the chart opens, so the screen must start on 1Y.
        main.settings.setChartDisplayMode(AppConstants.PERIOD_1Y);
        main.onChart(main.findViewById(R.id.container));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // onChart opens a popup menu, and picking its chart item starts ChartActivity.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_app_chart));
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, next()).setup().get();
        View root = chart.getWindow().getDecorView();
        assertEquals("Z74.SI: Singapore Telecommunications Limited", text(root, R.id.tvTitle));
        // The saved period's tab gets the selected background.
        assertEquals(R.drawable.chart_textview_select_shape, shadowOf(root.findViewById(R.id.textView1Y).getBackground()).getCreatedFromResId());
        ImageView image = chart.findViewById(R.id.imgStockChart);
        Bitmap year = chart("Z74.SI", "1Y");
        StandIn.waitFor(() -> shown(image) != null && shown(image).sameAs(year));

        // A tap on 6M saves the period, swaps the highlighted tab and reloads the image.
        root.findViewById(R.id.textView6M).performClick();
        assertEquals(AppConstants.PERIOD_6M, main.settings.getChartDisplayMode());
        assertEquals(R.drawable.chart_textview_select_shape, shadowOf(root.findViewById(R.id.textView6M).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.chart_textview_shape, shadowOf(root.findViewById(R.id.textView1Y).getBackground()).getCreatedFromResId());
        Bitmap halfYear = chart("Z74.SI", "6M");
        // The two charts must differ, or the wait below would pass without any reload.
        assertFalse(halfYear.sameAs(year));
        StandIn.waitFor(() -> shown(image).sameAs(halfYear));
    }
}
