/*
 * Opens the summary screen for the stock on the selected main-screen page and checks its title and
 * the rows its list shows once the FinanceServer answers. The server is then stopped, and a second
 * opening must end in the network-error toast. openSummary clears the queue of started activities
 * first, so the intent it reads is the one onSingleActivity starts.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorrilix.largefontsingaporestock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.FinanceServer;

@RunWith(RobolectricTestRunner.class)
public class SingleStockActivityTest {
    private FinanceServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SingleStockActivity openSummary(MainLargeActivity main) {
        // Earlier launches, such as the reminder, would otherwise be returned ahead of the
        // summary.
        shadowOf(main).clearNextStartedActivities();
        main.onSingleActivity(null);
        return Robolectric.buildActivity(SingleStockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsTheSummaryFromTheMainScreenAndTheNetworkError() {
        MainLargeActivity main = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        SingleStockActivity single = openSummary(main);
        assertEquals("D05.SI: DBS Group Holdings Ltd", single.getTitle().toString());

        ListView list = single.findViewById(R.id.lvSummary);
        // The list is complete once its adapter holds 15 rows.
        StandIn.waitFor(() -> list.getCount() == 15);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built straight from the adapter, so every row is read whether or not it is
            // on screen.
            View row = list.getAdapter().getView(i, null, list);
            shown.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('=')
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        // Labels must match the app's own spelling exactly.
        for (String line : new String[] {"LAST PRICE=44.86", "CHANGE=+0.51", "CHANGE PERCENT=1.15", "VOLUMN=4,123,600",
                "52WK HIGH=45.55", "52WK LOW=32.08", "EARNINGS PER SHARE=3.92", "PE RATIO=11.44",
                "Market Cap=127.52B", "Beta=0.74"}) {
            // The message shows every row when a line is missing.
            assertTrue(shown.toString(), shown.toString().contains(line + "\n"));
        }

        server.stop();
        // With the server down, the reply fails and the main activity shows the error as a toast.
        openSummary(main);
        String error = main.getString(R.string.str_network_connection_error);
        StandIn.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
