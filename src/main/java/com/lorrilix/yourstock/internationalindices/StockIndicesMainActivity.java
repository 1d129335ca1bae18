/*
 * Lists world stock indices with price and a coloured change. onCreate turns the saved entries
 * into row maps through setQuote, binds them with a SimpleAdapter that colours the change columns
 * row by row, and calls fetchQuotes, which asks for every symbol in one comma-separated request
 * through StockQuoteFetcher. IndexHandler closes the progress dialog and passes a successful reply
 * to applyQuotes, which updates the matching rows and writes all of them back to StockPrefs. On an
 * error it only shows a toast, and the saved values stay on screen.
 */
package com.lorrilix.yourstock.internationalindices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.largefontsingaporestock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.stock.AppConstants;
import app.stock.StockPrefs;
import stocks.quote.StockQuoteFetcher;

/**
 * The world indices: the list saved through StockPrefs.setStockIndex (defIndex until then) is shown
 * at once, then refreshed from one quote request and saved again with the latest price and change.
 */
public class StockIndicesMainActivity extends Activity {
    // Entries as in the main stock list: "exchange;symbol;name;price;change@@".
    private static final String defIndex = "INDEXSTI;^STI;STI Index;-;-@@"
            + "INDEXDJX;^DJI;Dow Jones Industrial Average;-;-@@"
            + "INDEXSP;^GSPC;S&P 500;-;-@@"
            + "INDEXNASDAQ;^IXIC;NASDAQ Composite;-;-@@"
            + "INDEXFTSE;^FTSE;FTSE 100;-;-@@"
            + "INDEXNIKKEI;^N225;Nikkei 225;-;-@@"
            + "INDEXHANGSENG;^HSI;Hang Seng Index;-;-@@";

    private StockPrefs settings;
    private ProgressDialog progressDialog;
    private SimpleAdapter adapter;
    /**
     * Each map holds type, symbol, the three shown strings, the raw change under "change" and the
     * colour. getView unboxes "color" as an Integer, so every row must pass through setQuote
     * before it is shown.
     */
    private List<Map<String, Object>> indexItems = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_indices);
        settings = new StockPrefs(this);

        // String.split drops the empty piece after the final "@@", so the trailing separator never
        // produces an extra row.
        for (String entry : settings.getStockIndex(defIndex).split("@@")) {
            String[] values = entry.split(";");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", values[0]);
            map.put("symbol", values[1]);
            map.put("tvStockName", values[2]);
            // Saved entries carry no percent, so "" shows "-" until a reply arrives.
            setQuote(map, values[3], values[4], "");
            indexItems.add(map);
        }
        // The change and percent colours differ per row, so they are set here rather than by the
        // adapter's binding.
        adapter = new SimpleAdapter(this, indexItems, R.layout.stock_indices_list_item,
                new String[] { "tvStockName", "tvStrikePrice", "tvChange", "tvChangePercent" },
                new int[] { R.id.tvStockName, R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                int color = (Integer) indexItems.get(position).get("color");
                ((TextView) view.findViewById(R.id.tvChange)).setTextColor(color);
                ((TextView) view.findViewById(R.id.tvChangePercent)).setTextColor(color);
                return view;
            }
        };
        ((ListView) findViewById(R.id.lvStockIndices)).setAdapter(adapter);
        // The saved values are already on screen when the request starts.
        fetchQuotes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    /**
     * Shows the change as the main page does: "+0.15" becomes "△0.15" in green, "-1.2" becomes
     * "▽1.2" in red, and the percent gets the same colour, with "+" only when rising.
     */
    private void setQuote(Map<String, Object> map, String price, String change, String changePercent) {
        // Traces: "+0.15" gives green, "△0.15" and sign "+". "-1.2" gives red and "▽1.2". A lone
        // "-" has length 1, so it stays black and is shown as "-". "" is shown as "-".
        int color = Color.BLACK;
        String sign = "";
        String changeText = "".equals(change) ? "-" : change;
        if (change.startsWith("+")) {
            color = 0xff008000;
            sign = "+";
            changeText = "\u25B3" + change.substring(1);
        } else if (change.startsWith("-") && change.length() > 1) {
            color = 0xffff0000;
            changeText = "\u25BD" + change.substring(1);
        }
        map.put("tvStrikePrice", "".equals(price) ? "-" : price);
        // The raw change is kept so that applyQuotes can save it; saving tvChange would store the
        // arrow instead.
        map.put("change", "".equals(change) ? "-" : change);
        map.put("tvChange", changeText);
        // Example: change "+0.15" with percent "0.2" gives "+0.2%"; a falling row gets no sign, so
        // "0.5" shows as "0.5%".
        map.put("tvChangePercent", "".equals(changePercent) ? "-" : sign + changePercent + "%");
        map.put("color", color);
    }

    private void fetchQuotes() {
        String symbols = "";
        for (Map<String, Object> map : indexItems) {
            // Joins the symbols with commas, for example "^STI" then "^STI,^DJI".
            symbols += (symbols.length() > 0 ? "," : "") + map.get("symbol");
        }
        showProgress(getString(R.string.str_read_stock_quote));
        new StockQuoteFetcher(new IndexHandler(), AppConstants.QUOTE_URL + symbols,
                AppConstants.QUOTE_LIST_MODE, AppConstants.QUOTE_QUERY_TYPE).start();
    }

    /**
     * Applies each reply row to the index with the same symbol, then saves the list with the new
     * price and change so the next opening shows them before its reply arrives.
     */
    private void applyQuotes(Bundle bundle) {
        String allIndex = "";
        // The reply holds StockSize rows, and row j's values are stored under "j_" plus the key
        // name.
        int stockSize = bundle.getInt("StockSize");
        for (Map<String, Object> map : indexItems) {
            // Every reply row is compared with every index, so the reply's order does not matter.
            // An index missing from the reply keeps its old values but is still saved.
            for (int j = 0; j < stockSize; j++) {
                if (map.get("symbol").equals(bundle.getString(j + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_SYMBOL][0]))) {
                    setQuote(map, bundle.getString(j + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_PRICE][0]),
                            bundle.getString(j + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE][0]),
                            bundle.getString(j + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE_PERCENT][0]));
                }
            }
            // Saved in the same five-field form that onCreate parses, using the shown price and
            // the raw change. The percent is not saved.
            allIndex += map.get("type") + ";" + map.get("symbol") + ";" + map.get("tvStockName") + ";"
                    + map.get("tvStrikePrice") + ";" + map.get("change") + "@@";
        }
        settings.setStockIndex(allIndex);
        adapter.notifyDataSetChanged();
    }

    public class IndexHandler extends Handler {
        public IndexHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Dismissed for every code, including ones that are not handled below.
            dismissProgress();
            switch (msg.what) {
                case 1:
                    applyQuotes(msg.getData());
                    break;
                case 3:
                case 8:
                    Toast.makeText(getApplicationContext(), R.string.str_network_data_streaming_error, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(), R.string.str_network_connection_error, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message);
        } else {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Dismisses without checking isShowing. The field is nulled so the next showProgress builds a
     * new dialog.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }
}
