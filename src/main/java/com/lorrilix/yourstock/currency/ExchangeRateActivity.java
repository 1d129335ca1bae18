/*
 * Shows exchange rates for a base currency the user picks from a spinner. onCreate loads the
 * currency codes and the saved base from StockPrefs and fetches once; choosing a different base
 * saves it and fetches again. fetchRates downloads on a new thread and posts to a fresh
 * RateHandler on the main looper. On success the handler draws the rows with showRates and saves
 * the reply and its time. On a network or parse failure it redraws from the saved reply instead.
 */
package com.lorrilix.yourstock.currency;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.largefontsingaporestock.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.stock.AppConstants;
import app.stock.StockPrefs;

/**
 * Rates of the chosen base currency against every other code of StockPrefs.getErItems. The raw
 * reply and its time are kept, and shown again when a later fetch fails.
 */
public class ExchangeRateActivity extends Activity {
    private StockPrefs settings;
    private ProgressDialog progressDialog;
    private String[] erItems;
    /**
     * The current base code. showRates divides by rates[base], so the base must appear in the
     * reply's rates or showRates throws.
     */
    private String base;
    private List<String> rateRows = new ArrayList<String>();
    private ArrayAdapter<String> rateAdapter;
    private TextView tvDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_rate);
        settings = new StockPrefs(this);
        // The spinner and showRates both use this array, so a spinner position indexes it
        // directly.
        erItems = settings.getErItems();
        base = settings.getErCurrency();
        tvDateTime = findViewById(R.id.tvErDateTime);
        rateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rateRows);
        ((ListView) findViewById(R.id.lvExchangeRate)).setAdapter(rateAdapter);

        Spinner spinner = findViewById(R.id.spErCurrency);
        ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, erItems);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(itemAdapter);
        spinner.setSelection(Arrays.asList(erItems).indexOf(base));
        // The first call, for the selection above, finds the base unchanged and fetches nothing.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!erItems[position].equals(base)) {
                    base = erItems[position];
                    settings.setErCurrency(base);
                    fetchRates();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        fetchRates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still open when the activity ends before a reply arrives.
        dismissProgress();
    }

    /**
     * Reads AppConstants.RATE_URL + base on its own thread; the handler gets what 1 with the reply
     * as obj, or what 5 when the download fails.
     */
    private void fetchRates() {
        // A new handler for each fetch, bound to the main looper so that its callbacks may touch
        // views.
        final Handler handler = new RateHandler();
        final String url = AppConstants.RATE_URL + base;
        showProgress(getString(R.string.str_read_exchange_rate));
        new Thread() {
            @Override
            public void run() {
                try {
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
                    // obj is the whole reply, with its lines joined and no line breaks.
                    handler.sendMessage(handler.obtainMessage(1, sb.toString()));
                } catch (Exception e) {
                    handler.sendEmptyMessage(5);
                }
            }
        }.start();
    }

    /**
     * Lists "1 BASE = rate CODE" for every other code. Dividing by the base's own rate lets data
     * kept for another base still give the chosen base's rates.
     */
    private void showRates(String data) throws JSONException {
        // The list is cleared and refreshed first, so a reply that fails to parse leaves an empty
        // list rather than old rows.
        rateRows.clear();
        rateAdapter.notifyDataSetChanged();
        JSONObject rates = new JSONObject(data).getJSONObject("rates");
        // Up to six decimals, with trailing zeros dropped: 1.500000 prints as "1.5".
        DecimalFormat fmt = new DecimalFormat("0.######");
        for (String code : erItems) {
            if (!code.equals(base)) {
                // Example: with USD at 1.0 and SGD at 1.35 in rates and SGD as the base, the USD
                // row is 1 / 1.35 = 0.740741, shown as "1 SGD = 0.740741 USD". A code that is
                // missing from rates makes getDouble throw, which ends the loop.
                rateRows.add("1 " + base + " = " + fmt.format(rates.getDouble(code) / rates.getDouble(base)) + " " + code);
            }
        }
        rateAdapter.notifyDataSetChanged();
    }

    public class RateHandler extends Handler {
        public RateHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            // Starts as the network error. A reply that downloads but does not parse switches it
            // to the data error.
            int error = R.string.str_network_connection_error;
            if (msg.what == 1) {
                try {
                    showRates((String) msg.obj);
                    // The time and the data are saved only after showRates has succeeded, so an
                    // unreadable reply never replaces the kept one.
                    String dateTime = DateFormat.getDateTimeInstance().format(new Date());
                    settings.setErErData((String) msg.obj);
                    settings.setErDateTime(dateTime);
                    tvDateTime.setText(getString(R.string.str_er_date_time, dateTime));
                    return;
                } catch (JSONException e) {
                    error = R.string.str_network_data_streaming_error;
                }
            }
            // Failed: show the kept data and its time.
            try {
                showRates(settings.getErErData());
            } catch (JSONException ignored) {
            }
            tvDateTime.setText(getString(R.string.str_er_date_time, settings.getErDateTime()));
            // Every failure path ends with this toast, after the kept rates are shown.
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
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
