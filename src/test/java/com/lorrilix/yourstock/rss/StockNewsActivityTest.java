package com.lorrilix.yourstock.rss;

import static com.lorrilix.yourstock.webview.WebViewActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.MainLargeActivity;
import com.lorrilix.yourstock.StandIn;
import com.lorrilix.yourstock.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.stock.AppConstants;
import standin.FinanceServer;

@RunWith(RobolectricTestRunner.class)
public class StockNewsActivityTest {
    private FinanceServer server;
    private MainLargeActivity main;
    /**
     * NEWS_URL as it was before StandIn.start rebased it; tearDown restores it because one test
     * points it elsewhere.
     */
    private String newsUrl;

    @Before
    public void setUp() throws Exception {
        newsUrl = AppConstants.NEWS_URL;
        server = StandIn.start();
        main = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        // Drops the intents started while loading, so openNews gets the one from the click.
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
        AppConstants.NEWS_URL = newsUrl;
    }

    private Activity openNews() {
        // Builds the activity from the last intent the main screen started.
        return Robolectric.buildActivity(StockNewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsHeadlinesAndOpensTappedLink() {
        click(main, R.string.str_news);
        Activity news = openNews();
        ListView list = news.findViewById(R.id.lvNews);
        StandIn.waitFor(() -> list.getCount() > 0);
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("DBS raises quarterly dividend to 54 cents", text(row, R.id.tvNewsTitle));
        assertEquals("Thu, 15 May 2025 00:40:00 GMT", text(row, R.id.tvNewsDate));
        // Tapping a row starts WebViewActivity with that item's link.
        shadowOf(list).performItemClick(1);
        WebView web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(news).getNextStartedActivity())
                .setup().get().findViewById(R.id.webView);
        assertEquals("http://news.example.com/sg/d05-dividend", shadowOf(web).getLastLoadedUrl());

        click(main, R.string.str_menu);
        // The menu button opens a popup, and its finance news item starts StockNewsActivity again.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_finance_news, 0);
        Activity world = openNews();
        ListView worldList = world.findViewById(R.id.lvNews);
        StandIn.waitFor(() -> worldList.getCount() > 0);
        assertEquals("Finance News", text(world.getWindow().getDecorView(), R.id.tvTitle));
        // The finance feed gives four rows.
        assertEquals(4, worldList.getCount());
        assertEquals("Asian markets mixed as traders await US inflation data",
                text(worldList.getAdapter().getView(0, null, worldList), R.id.tvNewsTitle));
    }

    @Test
    public void brokenFeedAndNoNetworkShowToasts() {
        // Pointing NEWS_URL at the quote URL brings back data that is not a feed, which causes the
        // streaming error toast.
        AppConstants.NEWS_URL = AppConstants.QUOTE_URL;
        click(main, R.string.str_news);
        openNews();
        // Any toast will do here, since none has been shown yet in this test.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.str_network_data_streaming_error), ShadowToast.getTextOfLatestToast());
        server.stop();
        click(main, R.string.str_news);
        openNews();
        // Waits for the exact text, because the earlier toast stays the latest until the new one
        // appears.
        StandIn.waitFor(() -> main.getString(R.string.str_network_connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
