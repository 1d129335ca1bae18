/*
 * Shows news headlines for one stock or for the wider market. onCreate picks the feed URL from the
 * intent extras, opens a progress dialog and reads the feed with parseFeed on a new thread. The
 * outcome returns as one Message to NewsHandler on the main looper, which appends the items and
 * refreshes the list, or shows an error toast. Tapping a row passes its link and title to
 * WebViewActivity.
 */
package com.lorrilix.yourstock.rss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockListAdapter;
import app.stock.AppConstants;

/**
 * Lists the items of an RSS 2.0 feed: the headline feed for stockNumber, or general finance news
 * when stockType is "world". A tap opens the item's link in WebViewActivity.
 */
public class StockNewsActivity extends Activity {
    private ProgressDialog progressDialog;
    /**
     * The adapter's backing list. It is changed only on the main thread in the handler; the worker
     * builds its own list in parseFeed and hands it over.
     */
    private final List<Map<String, Object>> newsItems = new ArrayList<Map<String, Object>>();
    private StockListAdapter newsAdapter;

    /**
     * Codes from the fetch thread: 1 success with the items in obj, 5 network error, 8 unreadable
     * feed.
     */
    public class NewsHandler extends Handler {
        public NewsHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            dismissProgress();
            if (msg.what == 1) {
                // Items are appended, but onCreate starts one fetch per activity, so the list is
                // empty beforehand.
                newsItems.addAll((List<Map<String, Object>>) msg.obj);
                newsAdapter.notifyDataSetChanged();
                if (newsItems.isEmpty()) {
                    // A feed that parses but has no item elements ends up here, with the list
                    // still empty.
                    showToast(R.string.str_no_news);
                }
            } else if (msg.what == 5) {
                showToast(R.string.str_network_connection_error);
            } else if (msg.what == 8) {
                showToast(R.string.str_network_data_streaming_error);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_news);

        Bundle extras = getIntent().getExtras();
        String stockNumber = extras.getString("stockNumber");
        String stockName = extras.getString("stockName");
        ((TextView) findViewById(R.id.tvTitle)).setText(stockName);

        ListView listView = findViewById(R.id.lvNews);
        newsAdapter = new StockListAdapter(this, newsItems, R.layout.stock_news_list_item,
                new String[] {"title", "pubDate"}, new int[] {R.id.tvNewsTitle, R.id.tvNewsDate},
                AppConstants.LIGHT_THEME);
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNews(newsItems.get(position));
            }
        });

        // The stock number is appended only for a single-stock feed; "world" ignores it.
        final String url = "world".equals(extras.getString("stockType"))
                ? AppConstants.FINANCE_NEWS_URL : AppConstants.NEWS_URL + stockNumber;
        final Handler handler = new NewsHandler();
        // The message shows the stock name in brackets after the reading text.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.str_reading) + " [" + stockName + "] ");
        new Thread() {
            @Override
            public void run() {
                // A message built by hand; sendMessage sets its target. The code is left at 0 only
                // if an exception escapes both catches, and the handler ignores 0.
                Message msg = new Message();
                try {
                    URLConnection uc = new URL(url).openConnection();
                    uc.setConnectTimeout(30000);
                    uc.setReadTimeout(30000);
                    InputStream in = uc.getInputStream();
                    // The inner catch separates a parse failure (8) from a download failure (5).
                    // Any exception while parsing, even an IOException from the stream, reports 8.
                    try {
                        msg.obj = parseFeed(in);
                        msg.what = 1;
                    } catch (Exception e) {
                        msg.what = 8;
                    }
                    in.close();
                } catch (IOException e) {
                    msg.what = 5;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * One map per item, holding its title, link and pubDate.
     */
    private static List<Map<String, Object>> parseFeed(InputStream in) throws Exception {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(in, null);
        Map<String, Object> item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // Tags before the first item, such as the channel's own title and link, are skipped
            // because item is still null.
            if ("item".equals(tag)) {
                item = new HashMap<String, Object>();
                items.add(item);
            } else if (item != null && ("title".equals(tag) || "link".equals(tag) || "pubDate".equals(tag))) {
                // nextText reads the element's text. If an item repeats a tag, the later value
                // overwrites the earlier one.
                item.put(tag, parser.nextText());
            }
        }
        return items;
    }

    /**
     * Opens the link with the extras MainLargeActivity.openUrl passes.
     */
    private void openNews(Map<String, Object> item) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // An item without a link passes a null url.
        bundle.putString("url", (String) item.get("link"));
        bundle.putString("company", (String) item.get("title"));
        bundle.putBoolean("enableAdmob", false);
        bundle.putBoolean("isJavaScript", true);
        bundle.putBoolean("buttonLayoutVisibility", false);
        intent.putExtras(bundle);
        intent.setClass(this, WebViewActivity.class);
        startActivity(intent);
    }

    private void showToast(int id) {
        Toast.makeText(getApplicationContext(), getString(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks isShowing before dismissing. An exception thrown by the dismiss is swallowed.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still open when the activity ends before the feed arrives.
        dismissProgress();
    }
}
