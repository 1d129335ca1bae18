/*
 * Shows one stock's quote as label/value rows. onCreate reads stockNumber and stockName from the
 * intent extras, sets the title, binds the still-empty row list, opens a progress dialog and
 * starts a StockQuoteFetcher on QUOTE_URL_EXTENDED plus the number. MessageHandler runs on the
 * main looper: it closes the dialog, then either fills the rows through showSummary or shows an
 * error toast.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilix.largefontsingaporestock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockListAdapter;
import app.stock.AppConstants;
import stocks.quote.StockQuoteFetcher;

/**
 * One stock's summary: every row of SUMMARY_FIELD_LABELS with the value StockQuoteFetcher's
 * single-quote mode stored under "1_" plus the row's key.
 */
public class SingleStockActivity extends Activity {
    private ProgressDialog progressDialog;
    /**
     * The backing list of rowAdapter. showSummary refills this same instance so that the adapter
     * sees the new rows.
     */
    private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private StockListAdapter rowAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_stock);

        Bundle extras = getIntent().getExtras();
        String stockNumber = extras.getString("stockNumber");
        setTitle(stockNumber + ": " + extras.getString("stockName"));

        // The light theme gives black text. Each row binds label to text1 and value to text2 of
        // the two-line item.
        rowAdapter = new StockListAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"label", "value"}, new int[] {android.R.id.text1, android.R.id.text2},
                AppConstants.LIGHT_THEME);
        ((ListView) findViewById(R.id.lvSummary)).setAdapter(rowAdapter);

        // The dialog stays open until message code 1, 3, 5 or 8 arrives; any other code leaves it
        // showing.
        showProgress(resolveString(R.string.str_reading));
        // Any mode but QUOTE_LIST_MODE makes the fetcher parse one quote.
        new StockQuoteFetcher(new MessageHandler(), AppConstants.QUOTE_URL_EXTENDED + stockNumber,
                AppConstants.VIEW_MODE_ZERO, AppConstants.QUOTE_QUERY_TYPE).start();
    }

    private void showSummary(Bundle bundle) {
        // Cleared first so that a later reply replaces the rows instead of adding to them. Each
        // field is a pair of key and label. A key that is absent from the bundle shows a null
        // value.
        rows.clear();
        for (String[] field : AppConstants.SUMMARY_FIELD_LABELS) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("label", field[1]);
            row.put("value", bundle.getString("1_" + field[0]));
            rows.add(row);
        }
        // Called from the handler on the main thread, which is where the adapter's list may be
        // changed.
        rowAdapter.notifyDataSetChanged();
    }

    /**
     * Bound to the main looper. what 1 carries the quote; 5 is a download failure, 3 and 8 a
     * reply that could not be read.
     */
    public class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissProgress();
                    showSummary(msg.getData());
                    break;
                case 5:
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), resolveString(R.string.str_network_connection_error), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                case 8:
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), resolveString(R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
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

    private String resolveString(int id) {
        return getString(id);
    }
}
