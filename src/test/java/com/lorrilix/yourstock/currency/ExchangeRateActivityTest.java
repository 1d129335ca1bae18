package com.lorrilix.yourstock.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;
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
public class ExchangeRateActivityTest {
    private FinanceServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open() {
        MainLargeActivity main = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        return Robolectric.buildActivity(ExchangeRateActivity.class, StandIn.settingsMenu(main, R.id.menu_exchange_rate)).setup().get();
    }

    private static String row(Activity activity, int i) {
        ListView list = activity.findViewById(R.id.lvExchangeRate);
        // Returns an empty string while the list has too few rows, so waitFor can poll before the
        // fetch ends.
        return list.getCount() > i ? (String) list.getAdapter().getItem(i) : "";
    }

    private static String dateTime(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvErDateTime)).getText().toString();
    }

    @Test
    public void listsRatesOfTheChosenBase() {
        Activity activity = open();
        StandIn.waitFor(() -> !row(activity, 0).isEmpty());
        assertEquals("1 SGD = 0.740083 USD", row(activity, 0));
        assertEquals("1 SGD = 0.682208 EUR", row(activity, 1));
        assertEquals("1 SGD = 116.06 JPY", row(activity, 5));
        // The shown time must be longer than its label, so some update time has to follow the
        // label.
        assertTrue(dateTime(activity).length() > "Updated: ".length());

        ((Spinner) activity.findViewById(R.id.spErCurrency)).setSelection(1);
        // Selecting spinner item 1 refetches with USD as the base; waiting on the prefix avoids
        // reading the old SGD rows.
        StandIn.waitFor(() -> row(activity, 0).startsWith("1 USD"));
        // Agrees with the first fetch: 1 / 0.740083 is about 1.3512.
        assertEquals("1 USD = 1.3512 SGD", row(activity, 0));
        assertEquals("1 USD = 0.9218 EUR", row(activity, 1));
    }

    @Test
    public void showsKeptRatesOffline() {
        Activity online = open();
        StandIn.waitFor(() -> !row(online, 0).isEmpty());
        String fetched = dateTime(online);

        server.stop();
        Activity offline = open();
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network connection error.", ShadowToast.getTextOfLatestToast());
        assertEquals("1 SGD = 0.740083 USD", row(offline, 0));
        // The kept rates keep their own update time instead of taking the time of the failed
        // fetch.
        assertEquals(fetched, dateTime(offline));
    }
}
