package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.largefontsingaporestock.R;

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
import standin.FinanceServer;

@RunWith(RobolectricTestRunner.class)
public class StockEditActivityTest {
    private FinanceServer server;
    private MainLargeActivity main;
    /**
     * Kept from openEdit so that the editor's result can be returned against the same intent.
     */
    private Intent editIntent;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the edit screen with the main screen's Edit button once its quotes are in. */
    private StockEditActivity openEdit() {
        main = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        // The main screen shows a dialog while it loads quotes; waiting for it to close makes sure
        // the first fetch is done before Edit is pressed.
        StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Clears the intents the main screen started while loading, so the next one read is the
        // editor's.
        shadowOf(main).clearNextStartedActivities();
        main.onEdit(null);
        editIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StockEditActivity.class, editIntent).setup().get();
    }

    private ListView search(StockEditActivity edit, String text) {
        ((EditText) edit.findViewById(R.id.eTxtInput)).setText(text);
        edit.onSearch(null);
        ListView results = edit.findViewById(R.id.lvSearchResult);
        // The search shows a dialog of the same kind, and the result list is read once that dialog
        // has closed.
        StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return results;
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row from the adapter with no view to reuse, so the text can be read even
        // though the list is never laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAndRemovesStocksAndTheMainScreenShowsTheNewList() {
        StockEditActivity edit = openEdit();
        ListView results = search(edit, "DBS");
        assertEquals("D05.SI", text(results, 0, R.id.stock_number));
        // D05.SI is already in the list, so the tap only shows a toast and adds nothing.
        results.performItemClick(null, 0, 0);
        assertEquals(edit.getString(R.string.str_stock_already_listed), ShadowToast.getTextOfLatestToast());

        search(edit, "Keppel").performItemClick(null, 0, 0);
        ListView stocks = edit.findViewById(R.id.lvStockList);
        stocks.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog posts its button click, so the removal happens only once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 was removed and the search result was added at the end, so the four rows now begin
        // with C6L.SI and end with BN4.SI.
        assertEquals("C6L.SI", text(stocks, 0, R.id.stock_number));
        assertEquals("BN4.SI", text(stocks, 3, R.id.stock_number));

        edit.onBackPressed();
        // Robolectric does not deliver results by itself; this line passes the editor's result
        // code and intent to the main screen.
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        View pager = main.findViewById(R.id.container);
        // Waits until list "1" holds the added stock's record with its price, which shows the main
        // screen has taken in the edit.
        StandIn.waitFor(() -> new StockPrefs(main).getStockList("1").contains("SES;BN4.SI;Keppel Ltd.;6.91;"));
        View page = pager.findViewWithTag("view_pager_key_0");
        assertEquals("Singapore Airlines Limited", text(page, R.id.tvLargeStockCompany));
        assertEquals("6.52", text(page, R.id.tvLargeStockPrice));
        // "1/4" means the first of the four stocks left after one removal and one addition.
        assertEquals("1/4", text(page, R.id.tvStockNumber));
    }

    @Test
    public void refusesShortSearchesAndAFullList() {
        String full = "";
        // Builds 45 records in the saved format with "-" in place of prices; with 45 stocks the
        // editor treats the list as full.
        for (int i = 0; i < 45; i++) {
            full += "SES;X" + i + ".SI;Stock " + i + ";-;-@@";
        }
        new StockPrefs(RuntimeEnvironment.getApplication()).setStock("1", full);
        // The list is written before the main screen starts, so both screens read the 45 records.
        StockEditActivity edit = openEdit();
        ((EditText) edit.findViewById(R.id.eTxtInput)).setText("D");
        // The one-letter search is refused with a toast that is checked at once, with no wait for
        // a fetch.
        edit.onSearch(null);
        assertEquals(edit.getString(R.string.str_preferred_characters), ShadowToast.getTextOfLatestToast());

        search(edit, "Keppel").performItemClick(null, 0, 0);
        assertEquals(edit.getString(R.string.str_max_num_of_stock), ShadowToast.getTextOfLatestToast());
        // The full list stays exactly as it was written.
        assertEquals(full, new StockPrefs(edit).getStockList("1"));
    }
}
