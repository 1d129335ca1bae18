package com.lorrilix.yourstock.internationalindices;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.MainLargeActivity;
import com.lorrilix.yourstock.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.FinanceServer;

@RunWith(RobolectricTestRunner.class)
public class StockIndicesMainActivityTest {
    private FinanceServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView open() {
        MainLargeActivity main = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        return Robolectric.buildActivity(StockIndicesMainActivity.class, StandIn.settingsMenu(main, R.id.menu_stock_indices))
                .setup().get().findViewById(R.id.lvStockIndices);
    }

    /**
     * Builds a new row view from the adapter on every call, so cells can be read without any
     * layout.
     */
    private static TextView cell(ListView list, int row, int id) {
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    private static void assertCell(ListView list, int row, int id, String text, int color) {
        assertEquals(text, cell(list, row, id).getText().toString());
        assertEquals(color, cell(list, row, id).getCurrentTextColor());
    }

    @Test
    public void showsIndexQuotesAndTheSavedOnesOffline() {
        ListView list = open();
        // "-" is the price shown before any quote arrives.
        StandIn.waitFor(() -> !"-".equals(cell(list, 0, R.id.tvStrikePrice).getText().toString()));
        // ^STI rises (3512.34 from 3498.10), ^IXIC falls (16832.62 from 16920.58)
        assertEquals("STI Index", cell(list, 0, R.id.tvStockName).getText().toString());
        assertEquals("3,512.34", cell(list, 0, R.id.tvStrikePrice).getText().toString());
        // 3512.34 - 3498.10 = 14.24, shown after the rising mark in the rising colour.
        assertCell(list, 0, R.id.tvChange, "\u25B314.24", 0xff008000);
        // 14.24 / 3498.10 is about 0.407%, rounded to two places and given a sign.
        assertCell(list, 0, R.id.tvChangePercent, "+0.41%", 0xff008000);
        assertEquals("16,832.62", cell(list, 3, R.id.tvStrikePrice).getText().toString());
        // 16832.62 - 16920.58 = -87.96, shown as its size after the falling mark in the falling
        // colour.
        assertCell(list, 3, R.id.tvChange, "\u25BD87.96", 0xffff0000);
        // 87.96 / 16920.58 is about 0.520%, shown as -0.52%.
        assertCell(list, 3, R.id.tvChangePercent, "-0.52%", 0xffff0000);

        server.stop();
        ListView offline = open();
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network connection error.", ShadowToast.getTextOfLatestToast());
        assertEquals("3,512.34", cell(offline, 0, R.id.tvStrikePrice).getText().toString());
        // The saved quotes keep both their values and their colours.
        assertCell(offline, 0, R.id.tvChange, "\u25B314.24", 0xff008000);
        assertCell(offline, 3, R.id.tvChange, "\u25BD87.96", 0xffff0000);
    }
}
