package com.lorrilix.yourstock.portfolios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.StandIn;

import java.io.IOException;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.stock.StockPrefs;
import portfolio.PortfolioStore;
import standin.FinanceServer;

/** The portfolio screen and its stock search. */
@RunWith(RobolectricTestRunner.class)
public class PortfoliosTest {
    /**
     * 100 units at a cost of 40.00 each.
     */
    private static final String D05 = "SES;D05.SI;DBS Group Holdings Ltd;40.00;;100@@";
    /**
     * 1000 units at a cost of 3.10 each; together with D05 this gives one row with a gain and one
     * with a loss.
     */
    private static final String Z74 = "SES;Z74.SI;Singapore Telecommunications Limited;3.10;;1000@@";
    private final Context app = RuntimeEnvironment.getApplication();
    private final PortfolioStore store = new PortfolioStore(app);
    /**
     * The default locale from before the test, put back in stopStandIn because some tests switch
     * to a German one.
     */
    private final Locale locale = Locale.getDefault();
    private FinanceServer server;

    @Before
    public void startStandIn() throws IOException {
        server = StandIn.start();
    }

    @After
    public void stopStandIn() {
        server.stop();
        // Locale.setDefault is JVM-wide, so any test's change is undone here.
        Locale.setDefault(locale);
    }

    private static String cell(ListView list, int row, int id) {
        // A fresh row built with no view to reuse, so values are read without any layout.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private StockPortfoliosActivity openPortfolio(String records) {
        // Stored before the activity is built, so the activity finds the records as it starts.
        store.setPortfolios(records);
        StockPortfoliosActivity activity = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.stockPortfoliosList);
        // Waits until a row exists and its tvStockName cell, which holds the fetched price, is no
        // longer empty.
        StandIn.waitFor(() -> list.getAdapter().getCount() > 0 && !"".equals(cell(list, 0, R.id.tvStockName)));
        return activity;
    }

    @Test
    public void portfolioShowsValuesEditsThroughPopupAndDeletesChecked() {
        StockPortfoliosActivity activity = openPortfolio(D05 + Z74);
        ListView list = activity.findViewById(R.id.stockPortfoliosList);
        // price, buy value, current value, profit: 100 x 40.00 at 44.86; 1000 x 3.10 at 3.05
        assertEquals("44.86", cell(list, 0, R.id.tvStockName));
        // 100 x 40.00 = 4,000.00 bought, 100 x 44.86 = 4,486.00 now, a difference of +486.00.
        assertEquals("4,000.00", cell(list, 0, R.id.tvChange));
        assertEquals("4,486.00", cell(list, 0, R.id.tvBuyQty1));
        assertEquals("+486.00", cell(list, 0, R.id.tvBuyQty2));
        assertEquals("3.05", cell(list, 1, R.id.tvStockName));
        // 1000 x 3.10 = 3,100.00 bought, 1000 x 3.05 = 3,050.00 now, a loss of 50.00.
        assertEquals("3,100.00", cell(list, 1, R.id.tvChange));
        assertEquals("3,050.00", cell(list, 1, R.id.tvBuyQty1));
        assertEquals("-50.00", cell(list, 1, R.id.tvBuyQty2));

        // A row tap opens a PopupWindow filled with that record's quantity and cost.
        shadowOf(list).performItemClick(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View form = popup.getContentView();
        assertEquals("100", ((TextView) form.findViewById(R.id.dialogEditTextQty)).getText().toString());
        assertEquals("40.00", ((TextView) form.findViewById(R.id.dialogEditTextPrice)).getText().toString());
        type(form, R.id.dialogEditTextQty, "200");
        type(form, R.id.dialogEditTextPrice, "41.50");
        // OK saves the form and closes the popup; the edited record keeps its place ahead of Z74.
        form.findViewById(R.id.btnOK).performClick();
        assertFalse(popup.isShowing());
        assertEquals("SES;D05.SI;DBS Group Holdings Ltd;41.50;;200@@" + Z74, store.getPortfolios());
        // The row is refreshed after the save: 200 x 41.50 = 8,300.00 bought.
        StandIn.waitFor(() -> "8,300.00".equals(cell(list, 0, R.id.tvChange)));

        // Delete opens a dialog that lists the records; item 0 is checked and then confirmed.
        activity.findViewById(R.id.btnDeleteStockPortfolios).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts its button clicks
        // Only the checked record is removed from the store.
        assertEquals(Z74, store.getPortfolios());
        StandIn.waitFor(() -> list.getAdapter().getCount() == 1 && "3.05".equals(cell(list, 0, R.id.tvStockName)));
    }

    @Test
    public void costsKeepTheirPlainFormWhateverTheLocale() {
        // Under a German default locale, a default number format would write 3.10 as "3,10".
        Locale.setDefault(Locale.GERMANY);
        StockPortfoliosActivity activity = openPortfolio(D05 + Z74);
        ListView list = activity.findViewById(R.id.stockPortfoliosList);
        shadowOf(list).performItemClick(1);
        View form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The form still shows the cost with a point.
        assertEquals("3.10", ((TextView) form.findViewById(R.id.dialogEditTextPrice)).getText().toString());
        form.findViewById(R.id.btnOK).performClick();
        // Saving the unchanged form writes the same strings back, with no comma form.
        assertEquals(D05 + Z74, store.getPortfolios());

        activity.findViewById(R.id.btnDeleteStockPortfolios).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting rewrites the remaining record in its plain form too.
        assertEquals(Z74, store.getPortfolios());
    }

    @Test
    public void aRecordThatCannotBeReadIsSkippedAndTheStoreKept() {
        // a cost saved in a locale's own form
        String bad = "SES;C6L.SI;Singapore Airlines;4 000,00;;1@@";
        StockPortfoliosActivity activity = openPortfolio(bad + Z74);
        ListView list = activity.findViewById(R.id.stockPortfoliosList);
        // Only Z74 is listed, because a cost like "4 000,00" cannot be read and its row is left
        // out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3.05", cell(list, 0, R.id.tvStockName));
        // The store is not rewritten, so the unreadable record is still there.
        assertEquals(bad + Z74, store.getPortfolios());
    }

    /** Each case: quantity, price, the toast it must show. */
    private String[][] badInputs() {
        // Each case breaks exactly one field and keeps the other valid, so the expected toast
        // names the check that must catch it.
        return new String[][] {
            {"", "1", app.getString(R.string.str_enter_number_of_units_purchased)},
            {"1.5", "1", app.getString(R.string.str_enter_correct_number_of_units_purchased)},
            {"0", "1", app.getString(R.string.str_number_of_units_purchased_is_zero)},
            {"5", "", app.getString(R.string.str_enter_purchase_price_per_unit)},
            {"5", "abc", app.getString(R.string.str_enter_correct_purchase_price_per_unit)}};
    }

    @Test
    public void badQuantityOrPriceShowsItsToastAndSavesNothing() {
        StockPortfoliosActivity portfolio = openPortfolio(Z74);
        shadowOf((ListView) portfolio.findViewById(R.id.stockPortfoliosList)).performItemClick(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View form = popup.getContentView();
        // The same popup is reused for every case, since a refused OK leaves it open.
        for (String[] c : badInputs()) {
            type(form, R.id.dialogEditTextQty, c[0]);
            type(form, R.id.dialogEditTextPrice, c[1]);
            form.findViewById(R.id.btnOK).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(popup.isShowing());
            assertEquals(Z74, store.getPortfolios());
        }
        // The same cases then go through the search screen's add form, built here with no starting
        // intent.
        StockPortfoliosSearchActivity search = Robolectric.buildActivity(StockPortfoliosSearchActivity.class).setup().get();
        // The symbol is typed once and kept for every case.
        type(search.getWindow().getDecorView(), R.id.mEditTextSymbol, "Z74");
        for (String[] c : badInputs()) {
            type(search.getWindow().getDecorView(), R.id.etBuyQty, c[0]);
            type(search.getWindow().getDecorView(), R.id.etBuyPrice, c[1]);
            search.findViewById(R.id.btnAddStockItem).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // A refused add leaves the search screen open.
            assertFalse(search.isFinishing());
            assertEquals(Z74, store.getPortfolios());
        }
    }

    @Test
    public void searchListsOnlyNamedExchangesAndAddsTheChosenStock() {
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        // The add button starts the search screen, and that started intent is used to build it.
        portfolio.findViewById(R.id.btnAddStockPortfolios).performClick();
        StockPortfoliosSearchActivity search = Robolectric.buildActivity(StockPortfoliosSearchActivity.class,
                shadowOf(portfolio).getNextStartedActivity()).setup().get();
        View root = search.getWindow().getDecorView();
        ListView list = search.findViewById(R.id.stockList);
        // matches OCBC (SGX), Microsoft (NASDAQ) and IBM (NYSE); SGX is not in EXCHANGE_NAMES
        type(root, R.id.eTxtInput, "Corporation");
        search.findViewById(R.id.btnSearchStock).performClick();
        StandIn.waitFor(() -> list.getAdapter().getCount() > 0);
        // Only two rows appear, because the match whose exchange is missing from EXCHANGE_NAMES is
        // left out; the rest keep the response's order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("MSFT", cell(list, 0, R.id.stock_number));
        assertEquals("NASDAQ", cell(list, 0, R.id.stock_type));
        assertEquals("IBM", cell(list, 1, R.id.stock_number));
        assertEquals("International Business Machines Corporation", cell(list, 1, R.id.stock_name));

        // Tapping a result fills the symbol field with its code.
        shadowOf(list).performItemClick(1);
        assertEquals("IBM", ((TextView) root.findViewById(R.id.mEditTextSymbol)).getText().toString());
        type(root, R.id.etBuyQty, "10");
        type(root, R.id.etBuyPrice, "180.5");
        search.findViewById(R.id.btnAddStockItem).performClick();
        // The entered 180.5 is saved with two decimals as 180.50, and the exchange and name come
        // from the chosen result.
        assertEquals("NYSE;IBM;International Business Machines Corporation;180.50;;10@@", store.getPortfolios());
        // A successful add finishes the search screen.
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchParserKeepsTypedKnownExchangesAndSymbolResolvesByCodeFirst() {
        // Display mode 1 is set before the screen is built, so its rows use that layout.
        new StockPrefs(app).setStockDisplayMode(1); // the dark layout, with white row text
        Locale.setDefault(Locale.GERMANY); // the price is still saved as "2.00"
        StockPortfoliosSearchActivity search = Robolectric.buildActivity(StockPortfoliosSearchActivity.class).setup().get();
        Bundle found = new Bundle();
        // Six matches come in. "NT" has no exchange and D05's exchange is not a named one, so both
        // are dropped; ABC, XYZ, the match with no code and the match with no name are kept as 0
        // to 3, and 1 is returned.
        assertEquals(1, search.parseSearchResponse("{\"matches\":[{\"t\":\"NT\",\"nq\":\"No type\"},"
                + "{\"t\":\"D05\",\"x\":\"SGX\",\"nq\":\"DBS\"},{\"t\":\"ABC\",\"x\":\"NYSE\",\"nq\":\"XYZ\"},"
                + "{\"t\":\"XYZ\",\"x\":\"NASDAQ\",\"nq\":\"Other\"},"
                + "{\"x\":\"NYSE\",\"nq\":\"No code\"},{\"t\":\"NN\",\"x\":\"NASDAQ\"}]}", found));
        assertEquals(4, found.getInt("StockSize"));
        // Each kept match is stored under its index with "_t", "_x" and "_nq" keys, in response
        // order.
        assertEquals("ABC", found.getString("0_t"));
        assertEquals("XYZ", found.getString("1_t"));
        assertEquals("NASDAQ", found.getString("1_x"));
        assertEquals("Other", found.getString("1_nq"));
        Bundle bad = new Bundle();
        // Input that is not JSON returns 8 and adds no matches.
        assertEquals(8, search.parseSearchResponse("<html>", bad));
        // getInt gives 0 for a missing key, so this check holds whether StockSize was written or
        // not.
        assertEquals(0, bad.getInt("StockSize"));

        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(found);
        // Passing a what = 1 message with the bundle straight to ResultHandler fills the list as a
        // finished search would, with no network.
        search.new ResultHandler().handleMessage(msg);
        ListView list = search.findViewById(R.id.stockList);
        View row = list.getAdapter().getView(0, null, list);
        // Rows in display mode 1 use white text.
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.stock_number)).getCurrentTextColor());
        // Tapping row 0 picks it, but the symbol typed afterwards decides which match is saved.
        shadowOf(list).performItemClick(0);
        View root = search.getWindow().getDecorView();
        type(root, R.id.etBuyQty, "1");
        type(root, R.id.etBuyPrice, "2");
        // rows 2 and 3 lack a code and a name; "No code" names a row that has no code
        for (String symbol : new String[] {"nothing", "No code"}) {
            type(root, R.id.mEditTextSymbol, symbol);
            search.findViewById(R.id.btnAddStockItem).performClick();
            assertEquals(app.getString(R.string.str_enter_correct_symbol_of_stock), ShadowToast.getTextOfLatestToast());
            assertEquals("", store.getPortfolios());
        }
        // "XYZ" is row 1's code and row 0's name: the code wins, with row 1's type and name
        // although row 0 was tapped
        type(root, R.id.mEditTextSymbol, "XYZ");
        search.findViewById(R.id.btnAddStockItem).performClick();
        // The price 2 is saved as 2.00, with a point, despite the German locale.
        assertEquals("NASDAQ;XYZ;Other;2.00;;1@@", store.getPortfolios());
        type(root, R.id.mEditTextSymbol, "Other");
        // "Other" is row 1's name, so it resolves to row 1 as well.
        search.findViewById(R.id.btnAddStockItem).performClick();
        // Adding the same stock a second time appends an identical record after the first.
        assertEquals("NASDAQ;XYZ;Other;2.00;;1@@NASDAQ;XYZ;Other;2.00;;1@@", store.getPortfolios());
    }
}
