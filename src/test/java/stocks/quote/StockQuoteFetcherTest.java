package stocks.quote;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.StandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stock.AppConstants;
import standin.FinanceServer;

@RunWith(RobolectricTestRunner.class)
public class StockQuoteFetcherTest {
    private static final int LIST = AppConstants.QUOTE_LIST_MODE, SINGLE = 0, QUOTES = AppConstants.QUOTE_QUERY_TYPE;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FinanceServer server;

    @Before
    public void startStandIn() throws IOException {
        server = StandIn.start();
    }

    @After
    public void stopStandIn() {
        server.stop();
        AppConstants.USE_YAHOO_QUOTES = true;
    }

    /** Runs the fetcher and returns a copy of the one Message its handler gets. */
    private static Message fetch(String url, int mode, int queryType) {
        Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = Message.obtain(msg);
            }
        };
        new StockQuoteFetcher(handler, url, mode, queryType).start();
        StandIn.waitFor(() -> got[0] != null);
        return got[0];
    }

    private static Bundle data(Message msg) {
        assertEquals(1, msg.what);
        assertEquals(QUOTES, msg.getData().getInt("QueryType"));
        return msg.getData();
    }

    private static String infoUrl(String items) {
        return RuntimeEnvironment.getApplication().getString(R.string.str_google_stock_quote_head) + "&q=" + items;
    }

    @Test
    public void parsesListAndSingleReplies() {
        Bundle list = data(fetch(AppConstants.QUOTE_URL + "D05.SI,Z74.SI,NOPE", LIST, QUOTES));
        assertEquals(2, list.getInt("StockSize"));
        assertEquals("D05.SI", list.getString("0_t"));
        assertEquals("44.86", list.getString("0_l"));
        assertEquals("+0.51", list.getString("0_c"));
        assertEquals("1.15", list.getString("0_cp"));
        assertEquals("4,123,600", list.getString("0_vo"));
        assertEquals("44.40", list.getString("0_op"));
        assertEquals("45.02", list.getString("0_hi"));
        assertEquals("44.30", list.getString("0_lo"));
        assertEquals("-", list.getString("0_e"));
        assertEquals("-0.03", list.getString("1_c"));
        assertEquals("-0.97", list.getString("1_cp"));

        Bundle one = data(fetch(AppConstants.QUOTE_URL_EXTENDED + "D05.SI", SINGLE, QUOTES));
        assertEquals("D05.SI", one.getString("1_t"));
        assertEquals("+0.51", one.getString("1_c"));
        assertEquals("1.15", one.getString("1_cp"));
        assertEquals("45.55", one.getString("1_hi52"));
        assertEquals("32.08", one.getString("1_lo52"));
        assertEquals("3.92", one.getString("1_eps"));
        assertEquals("11.44", one.getString("1_pe"));
        assertEquals("127.52B", one.getString("1_marketCap"));
        assertEquals("0.74", one.getString("1_beat"));
        assertTrue(one.getString("1_lt").matches("\\d{1,2}:\\d\\d[AP]M \\S+"));
        // the index has no EPS, PE, cap or beta
        Bundle index = data(fetch(AppConstants.QUOTE_URL_EXTENDED + "%5ESTI", SINGLE, QUOTES));
        assertEquals("3,512.34", index.getString("1_l"));
        assertEquals("", index.getString("1_eps"));
        assertEquals("", index.getString("1_pe"));
        assertEquals("", index.getString("1_marketCap"));
        assertEquals("", index.getString("1_beat"));
    }

    @Test
    public void missingListFieldsReadEmptyAndZeroChangeGetsNoPlus() throws IOException {
        File reply = folder.newFile();
        Files.writeString(reply.toPath(), "{\"quoteResponse\":{\"result\":[{\"symbol\":\"X\",\"regularMarketChange\":{\"fmt\":\"0.00\"}}]}}");
        Bundle list = data(fetch(reply.toURI().toString(), LIST, QUOTES));
        assertEquals("X", list.getString("0_t"));
        assertEquals("0.00", list.getString("0_c"));
        for (String key : new String[] {"l", "cp", "lt", "vo", "op", "hi", "lo"}) {
            assertEquals(key, "", list.getString("0_" + key));
        }
    }

    @Test
    public void slashSlashSourceWhenAdsAreOff() {
        AppConstants.USE_YAHOO_QUOTES = false;
        Bundle list = data(fetch(infoUrl("SES:D05.SI,SES:NOPE,%5ESTI"), LIST, QUOTES));
        assertEquals(2, list.getInt("StockSize"));
        assertEquals("D05.SI", list.getString("0_t"));
        assertEquals("SGX", list.getString("0_e"));
        assertEquals("44.86", list.getString("0_l"));
        assertEquals("+0.51", list.getString("0_c"));
        assertEquals("1.15", list.getString("0_cp"));
        assertEquals("4,123,600", list.getString("0_vo"));
        assertEquals("^STI", list.getString("1_t"));
        assertEquals("+14.24", list.getString("1_c"));
        Bundle one = data(fetch(infoUrl("SES:Z74.SI"), SINGLE, QUOTES));
        assertEquals("Z74.SI", one.getString("0_t"));
        assertEquals("-0.03", one.getString("0_c"));
        assertEquals("-", one.getString("0_hi52"));
    }

    @Test
    public void unsupportedTypeUnreadableReplyAndNoConnection() {
        Message other = fetch(AppConstants.QUOTE_URL + "D05.SI", LIST, AppConstants.CHART_TYPE_ONE);
        assertEquals(3, other.what);
        assertNull(other.peekData());
        assertEquals(8, fetch(infoUrl("D05.SI"), LIST, QUOTES).what);
        assertEquals(8, fetch(AppConstants.QUOTE_URL_EXTENDED + "NOPE", SINGLE, QUOTES).what);
        server.stop();
        assertEquals(5, fetch(AppConstants.QUOTE_URL + "D05.SI", LIST, QUOTES).what);
    }
}
