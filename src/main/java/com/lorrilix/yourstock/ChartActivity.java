/*
 * Shows a chart image of one stock for a chosen period, with six period buttons and an optional
 * banner ad. onCreate reads the symbol, name and exchange from the intent, highlights the saved
 * period and loads the chart. Tapping a period button stores the new period in StockPrefs and
 * loads again. loadChart shows a progress dialog, builds the chart URL and starts ImageLoadTask.
 * That task fetches the bitmap off the main thread, posts a message so MessageHandler dismisses
 * the dialog, then sets the image.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilix.largefontsingaporestock.R;

import java.io.InputStream;
import java.net.URL;

import app.stock.AppConstants;
import app.stock.StockPrefs;

import ads.AdListener;
import ads.AdRequest;
import ads.AdSize;
import ads.AdView;

public class ChartActivity extends Activity implements View.OnClickListener {
    /**
     * Fixed at construction; every adView call is guarded by it because adView is only created
     * when it is true.
     */
    private boolean adsEnabled = AppConstants.SHOW_BANNER;
    private AdView adView;
    /**
     * Null whenever no dialog is held; showProgress creates or reuses it and hideProgress clears
     * it.
     */
    private ProgressDialog progressDialog;
    private StockPrefs settings;
    private String stockName;
    private String stockNumber;
    private String stockType;
    /**
     * Bound to the main looper so the background fetch can dismiss the dialog on the UI thread.
     */
    private MessageHandler handler;

    private void hideProgress() {
        ProgressDialog dialog = progressDialog;
        // A dialog that exists but is not showing is kept, so the next showProgress only updates
        // its message.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Each button gets the selected shape when the saved period equals its constant and the plain
     * shape otherwise; a saved value matching none of the six leaves all six plain.
     */
    private void setupPeriodButtons() {
        TextView view = findViewById(R.id.textView1D);
        int period = settings.getChartDisplayMode();
        if (period == AppConstants.PERIOD_1D) {
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }
        view.setOnClickListener(this);
        view = findViewById(R.id.textView5D);
        if (period == AppConstants.PERIOD_5D) {
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }
        view.setOnClickListener(this);
        view = findViewById(R.id.textView1M);
        if (period == AppConstants.PERIOD_1M) {
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }
        view.setOnClickListener(this);
        view = findViewById(R.id.textView6M);
        if (period == AppConstants.PERIOD_6M) {
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }
        view.setOnClickListener(this);
        view = findViewById(R.id.textView1Y);
        if (period == AppConstants.PERIOD_1Y) {
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }
        view.setOnClickListener(this);
        view = findViewById(R.id.textView3Y);
        if (period == AppConstants.PERIOD_3Y) {
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }
        view.setOnClickListener(this);
    }

    private void loadChart(String symbol, String exchange, int period) {
        String periodStr;
        int interval = 0;
        String url;

        // The dialog goes up before the request and is taken down by MessageHandler once the task
        // posts its message.
        showProgress(resolveString(R.string.str_reading) + " [" + symbol + "] ");

        // Unknown periods fall back to "1D" with an interval. Only the two 1D paths set an
        // interval, so only they add "&i=". Example: symbol "ABC", exchange "X", 1D gives head +
        // "ABC&x=X&p=1d&i=240".
        if (period == AppConstants.PERIOD_1D) {
            periodStr = "1d";
            interval = 60 * 4;
        } else if (period == AppConstants.PERIOD_5D) {
            periodStr = "6d";
        } else if (period == AppConstants.PERIOD_1M) {
            periodStr = "1M";
        } else if (period == AppConstants.PERIOD_6M) {
            periodStr = "6M";
        } else if (period == AppConstants.PERIOD_1Y) {
            periodStr = "1Y";
        } else if (period == AppConstants.PERIOD_3Y) {
            periodStr = "3Y";
        } else {
            periodStr = "1D";
            interval = 60 * 4;
        }

        url = resolveString(R.string.str_google_stock_chart_head);
        if (interval != 0) {
            url = url + symbol + "&x=" + exchange + "&p=" + periodStr + "&i=" + interval;
        } else {
            url = url + symbol + "&x=" + exchange + "&p=" + periodStr;
        }

        ImageView chartImage = findViewById(R.id.imgStockChart);
        // A fresh task is built per load because an AsyncTask instance can be executed only once.
        ImageLoadTask task = new ImageLoadTask(chartImage);
        task.execute(url);
    }

    private void setupAd() {
        adView = new AdView(this);
        adView.setAdUnitId(AppConstants.AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);

        LinearLayout container = findViewById(R.id.llAdView);
        container.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The container stays hidden until the listener's onAdLoaded() makes it visible, so an empty ad
        // slot takes no space.
        container.setVisibility(View.GONE);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container is looked up again by id here rather than captured from setupAd.
                findViewById(R.id.llAdView).setVisibility(View.VISIBLE);
            }
        });
    }

    private void showProgress(String message) {
        if (progressDialog == null) {
            // Only the first call creates and shows the dialog, with no title; later calls just
            // change its text.
            progressDialog = ProgressDialog.show(this, null, message);
            return;
        }
        progressDialog.setMessage(message);
    }

    /**
     * Only the button whose id matches writes a period to settings; the other five are redrawn
     * plain. An id outside the six saves nothing.
     */
    private void selectPeriod(int buttonId) {
        TextView view = findViewById(R.id.textView1D);
        if (buttonId == R.id.textView1D) {
            settings.setChartDisplayMode(AppConstants.PERIOD_1D);
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }

        view = findViewById(R.id.textView5D);
        if (buttonId == R.id.textView5D) {
            settings.setChartDisplayMode(AppConstants.PERIOD_5D);
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }

        view = findViewById(R.id.textView1M);
        if (buttonId == R.id.textView1M) {
            settings.setChartDisplayMode(AppConstants.PERIOD_1M);
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }

        view = findViewById(R.id.textView6M);
        if (buttonId == R.id.textView6M) {
            settings.setChartDisplayMode(AppConstants.PERIOD_6M);
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }

        view = findViewById(R.id.textView1Y);
        if (buttonId == R.id.textView1Y) {
            settings.setChartDisplayMode(AppConstants.PERIOD_1Y);
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }

        view = findViewById(R.id.textView3Y);
        if (buttonId == R.id.textView3Y) {
            settings.setChartDisplayMode(AppConstants.PERIOD_3Y);
            view.setBackgroundResource(R.drawable.chart_textview_select_shape);
        } else {
            view.setBackgroundResource(R.drawable.chart_textview_shape);
        }
    }

    public String resolveString(int resId) {
        return getString(resId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textView1D || v.getId() == R.id.textView5D
                || v.getId() == R.id.textView1M || v.getId() == R.id.textView6M
                || v.getId() == R.id.textView1Y || v.getId() == R.id.textView3Y) {
            selectPeriod(v.getId());

            // The period is read back from settings, so loadChart uses exactly what selectPeriod
            // stored.
            int period = settings.getChartDisplayMode();
            loadChart(stockNumber, stockType, period);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new StockPrefs(this);
        setContentView(R.layout.activity_chart);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a "stockNumber" string; without it this line
        // throws.
        stockNumber = extras.getString("stockNumber").trim();
        stockName = extras.getString("stockName");
        stockType = extras.getString("stockType");
        extras.getString("page");
        // Created before loadChart runs, since the image task posts to this handler.
        handler = new MessageHandler();

        TextView title = findViewById(R.id.tvTitle);
        title.setText(stockNumber + ": " + stockName);

        setupPeriodButtons();

        int period = settings.getChartDisplayMode();
        // stockType is passed as the exchange parameter of the chart URL.
        loadChart(stockNumber, stockType, period);

        if (adsEnabled) {
            setupAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window.
        hideProgress();
        if (adsEnabled) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adsEnabled) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            adView.resume();
        }
    }

    /**
     * Downloads one image URL in the background and hands the bitmap to the given ImageView on the
     * UI thread.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public ImageLoadTask(ImageView image) {
            imageView = image;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            int retry = 0;
            String url = params[0];

            Message msg = new Message();
            Bundle bundle = new Bundle();

            Bitmap result = null;
            int what = 14;

            // retry starts at 0 and becomes 1 at once, so the body runs exactly one time whether
            // the fetch breaks out or fails.
            while (retry <= 0) {
                retry++;
                try {
                    InputStream is = new URL(url).openStream();
                    result = BitmapFactory.decodeStream(is);
                    is.close();
                    break;
                } catch (Exception e) {
                    // On any failure the result stays null and the message code changes from 14 to
                    // 5.
                    what = 5;
                }
            }

            Message handlerMsg = new Message();
            handlerMsg.what = what;
            handlerMsg.setData(bundle);
            // Sent before returning, so the dialog is dismissed whether or not the fetch
            // succeeded.
            handler.sendMessage(handlerMsg);

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the image view.
            imageView.setImageBitmap(result);
        }
    }

    public class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Both branches call hideProgress, so every message, whatever its code, dismisses the
            // dialog.
            if (msg.what == 1) {
                hideProgress();
                return;
            }
            hideProgress();
        }
    }
}
