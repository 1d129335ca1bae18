/*
 * Edits the saved watch list and searches for stocks to add. onCreate splits the StockPrefs string
 * into rows and binds two lists that share one row layout: the saved stocks and the search
 * results. onSearch starts a thread that runs searchStocks, and each reply is posted to
 * SearchHandler on the main looper, which replaces the results. confirmRemove and addStock change
 * stocks, and saveStocks then rebuilds the stored string from every row's entry, so the list on
 * screen and the stored list stay in the same order.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilix.largefontsingaporestock.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.StockListAdapter;
import app.stock.AppConstants;
import app.stock.StockPrefs;

/**
 * Edits the list StockPrefs keeps under "1": a tap on a listed stock removes it after a confirm,
 * a tap on a search result appends it. Every change is saved at once and sets RESULT_OK; leaving
 * without one leaves RESULT_CANCELED.
 */
public class StockEditActivity extends Activity {
    private StockPrefs settings;
    private ProgressDialog progressDialog;
    private EditText searchInput;
    /**
     * Created in onCreate before any search can start, because searchStocks takes its message from
     * this handler.
     */
    private SearchHandler handler;
    /**
     * Each row keeps the stored entry, without its "@@", under "entry".
     */
    private List<Map<String, Object>> stocks = new ArrayList<Map<String, Object>>();
    /**
     * Search matches. Their entry is null; addStock builds a fresh entry from the shown fields
     * instead.
     */
    private List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    private StockListAdapter stockAdapter;
    private StockListAdapter resultAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_edit);
        settings = new StockPrefs(this);
        handler = new SearchHandler();
        searchInput = findViewById(R.id.eTxtInput);

        // Entries are stored as "exchange;symbol;name;price;change" each ending in "@@". For
        // example, "X;Y;Z;-;-@@" gives one row with stock_type X, stock_number Y and stock_name Z.
        for (String entry : settings.getStockList("1").split("@@")) {
            // "".split("@@") gives one empty element, so an empty list would otherwise show a row.
            if (entry.length() > 0) {
                // Only the first three fields are shown. The whole entry is kept so that saving
                // writes price and change back unchanged.
                String[] values = entry.split(";");
                stocks.add(newRow(values[0], values[1], values[2], entry));
            }
        }

        String[] keys = new String[] {"stock_number", "stock_name", "stock_type"};
        int[] views = new int[] {R.id.stock_number, R.id.stock_name, R.id.stock_type};
        stockAdapter = new StockListAdapter(this, stocks, R.layout.stock_list_item_main_activity, keys, views, AppConstants.LIGHT_THEME);
        // Both adapters use the same keys and layout, so a result row looks exactly like a saved
        // row.
        resultAdapter = new StockListAdapter(this, results, R.layout.stock_list_item_main_activity, keys, views, AppConstants.LIGHT_THEME);

        ListView stockList = findViewById(R.id.lvStockList);
        stockList.setAdapter(stockAdapter);
        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap never removes a stock directly; confirmRemove asks first.
                confirmRemove(position);
            }
        });
        ListView resultList = findViewById(R.id.lvSearchResult);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes results, the backing list of resultAdapter.
                addStock(results.get(position));
            }
        });
    }

    private Map<String, Object> newRow(String exchange, String symbol, String name, String entry) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("stock_type", exchange);
        map.put("stock_number", symbol);
        map.put("stock_name", name);
        map.put("entry", entry);
        return map;
    }

    private void confirmRemove(final int position) {
        // position is captured now, and the removal runs only when the user presses the delete
        // button.
        Map<String, Object> stock = stocks.get(position);
        new AlertDialog.Builder(this)
                .setTitle(stock.get("stock_number") + "  " + stock.get("stock_name"))
                .setPositiveButton(resString(R.string.str_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stocks.remove(position);
                        saveStocks();
                    }
                })
                .setNegativeButton(resString(R.string.str_cancel), null)
                .show();
    }

    private void addStock(Map<String, Object> result) {
        String symbol = (String) result.get("stock_number");
        String exchange = (String) result.get("stock_type");
        // A stock that is already saved is refused before the size check, so it gets its own
        // message.
        if (settings.containsSymbol(symbol, exchange)) {
            Toast.makeText(getApplicationContext(), resString(R.string.str_stock_already_listed), Toast.LENGTH_SHORT).show();
            return;
        }
        // When the list already holds MAX_STOCKS rows the add is refused and nothing changes. For
        // example, at exactly the limit, size >= MAX_STOCKS is true.
        if (stocks.size() >= AppConstants.MAX_STOCKS) {
            Toast.makeText(getApplicationContext(), resString(R.string.str_max_num_of_stock), Toast.LENGTH_SHORT).show();
            return;
        }
        // Price and change are "-" until the main screen fetches a quote.
        String name = (String) result.get("stock_name");
        stocks.add(newRow(exchange, symbol, name, exchange + ";" + symbol + ";" + name + ";-;-"));
        saveStocks();
    }

    private void saveStocks() {
        String allStocks = "";
        for (Map<String, Object> stock : stocks) {
            allStocks += stock.get("entry") + "@@";
        }
        settings.setStock("1", allStocks);
        // Set on every save, removals included, so the caller can tell the list changed.
        setResult(RESULT_OK);
        // Only the saved list is refreshed, because results are not touched here.
        stockAdapter.notifyDataSetChanged();
    }

    public void onSearch(View view) {
        // Example: the input " a " trims to "a", which has length 1 and is rejected.
        String input = searchInput.getText().toString().trim();
        // Requires at least two characters after trimming.
        if (input.length() <= 1) {
            Toast.makeText(getApplicationContext(), resString(R.string.str_preferred_characters), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(resString(R.string.str_us_stock_searching));
        // Copied into a final local so the anonymous thread can read it.
        final String text = input;
        new Thread() {
            @Override
            public void run() {
                searchStocks(text);
            }
        }.start();
    }

    /**
     * Runs on the search thread. Sends what 1 with the matches as obj, 5 when the download fails,
     * 8 when the reply has no readable "quotes" array.
     */
    private void searchStocks(String text) {
        // The code starts at 5, so any failure before the whole reply is read reports a network
        // error. It becomes 8 once the text is in, so a JSON failure reports unreadable data. It
        // becomes 1 only after every quote has parsed.
        Message msg = handler.obtainMessage(5);
        try {
            // The text is URL-encoded, so spaces or "&" in it cannot break the query.
            String url = AppConstants.SEARCH_URL + URLEncoder.encode(text, "UTF-8") + AppConstants.SEARCH_URL_SUFFIX;
            URLConnection uc = new URL(url).openConnection();
            uc.setConnectTimeout(30000);
            uc.setReadTimeout(30000);
            BufferedReader rd = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            msg.what = 8;
            JSONArray quotes = new JSONObject(sb.toString()).getJSONArray("quotes");
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < quotes.length(); i++) {
                JSONObject quote = quotes.getJSONObject(i);
                // shortname is used when present. Otherwise longname is required: if it is
                // missing, getString throws and the whole search reports 8.
                String name = quote.has("shortname") ? quote.getString("shortname") : quote.getString("longname");
                found.add(newRow(quote.getString("exchange"), quote.getString("symbol"), name, null));
            }
            msg.obj = found;
            msg.what = 1;
        } catch (Exception ignored) {
        }
        // Sent exactly once on every path, because the catch swallows the exception and falls
        // through to this line.
        msg.sendToTarget();
    }

    public class SearchHandler extends Handler {
        public SearchHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            dismissProgress();
            // Cleared on every reply, so an error also removes the matches from the previous
            // search.
            results.clear();
            if (msg.what == 1) {
                results.addAll((List<Map<String, Object>>) msg.obj);
                if (results.isEmpty()) {
                    Toast.makeText(getApplicationContext(), resString(R.string.str_no_stock_found), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 5) {
                Toast.makeText(getApplicationContext(), resString(R.string.str_network_connection_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), resString(R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
            }
            // Runs on every path, so the list always shows the cleared or refilled results.
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An open dialog is reused by changing its message, so two dialogs never stack.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message);
        } else {
            progressDialog.setMessage(message);
        }
    }

    /**
     * The field is nulled only after a dismiss, so the next showProgress builds a new dialog. Any
     * exception thrown while dismissing is swallowed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    private String resString(int id) {
        return getString(id);
    }
}
