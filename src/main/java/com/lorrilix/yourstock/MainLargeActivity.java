/*
 * Shows a saved list of stocks one per page in a swipeable pager, with a header row for the "^STI"
 * quote. On start it reads the stored list into three index-aligned structures: display maps in
 * stockItems, symbols and company names in stockTable, and types in stockTypes. It then builds a
 * pager whose page count is the list size, returns to the page saved on the last destroy, and
 * starts a quote request on a StockQuoteFetcher thread. The fetcher replies through a main-looper
 * handler, which merges the quotes into the maps, redraws the current page, writes prices back to
 * preferences and closes the progress dialog. Menu and button handlers open other screens, or
 * chart and quote URLs, for the current page's stock, and the ad manager follows the activity
 * lifecycle when banners are enabled.
 */
package com.lorrilix.yourstock;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ads.AdManager;
import ads.InitializationStatus;
import ads.MobileAds;
import ads.OnInitializationCompleteListener;
import app.stock.AppConstants;
import app.stock.StockPrefs;
import app.stock.SymbolNormalizer;
import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stocks.quote.StockQuoteFetcher;

/**
 * Pages, stockItems rows, stockTable rows and stockTypes entries share one index, so any code that
 * reorders or reloads one of them must reload all of them together, as loadStockList does.
 */
public class MainLargeActivity extends FragmentActivity {
    private ProgressDialog progressDialog;
    /**
     * Starts from the stored remaining number. applyDetailedQuotes shows the reminder while it is
     * below 75, and showReminder sets both this field and the stored value to 75, so the reminder
     * does not appear again while the stored value stays at 75.
     */
    private int reminderCounter;
    public StockPrefs settings;
    /**
     * Handed to every StockQuoteFetcher, so quote replies reach this activity only through
     * handleMessage.
     */
    private ActivityHandler handler;
    /**
     * Read once from SHOW_BANNER. adManager is only created when this is true, so each lifecycle
     * call on adManager sits behind the same check.
     */
    private boolean adsEnabled = AppConstants.SHOW_BANNER;
    /**
     * One map per stock, keyed by the tv* view names and holding display strings. Its size is the
     * pager's page count, and entry i describes the same stock as stockTable[i] and stockTypes[i].
     */
    private List<Map<String, Object>> stockItems;
    /**
     * Row i holds the symbol in column 0 and the company in column 1 for stockItems.get(i), and
     * stockTypes[i] holds its type. Both arrays are sized MAX_STOCKS, the most entries
     * loadStockList reads.
     */
    private String[][] stockTable = new String[AppConstants.MAX_STOCKS][2];
    private String[] stockTypes = new String[AppConstants.MAX_STOCKS];
    /**
     * Assigned only on the non-Yahoo branch of startQuoteRequest.
     */
    private StockQuoteFetcher quoteThread;
    /**
     * Set to 0 or 1 by radioListener, and left as it was for any other checked id.
     */
    private int dataSourceIndex;
    private SectionPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private AdManager adManager;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always falls outside the 3000 ms window and only shows the toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Created on the first back press and then reused, so the exiting press can cancel the same
     * toast instance that is on screen.
     */
    private Toast backToast = null;
    /**
     * True until the first detailed quote reply has been handled, which is the only point at which
     * applyDetailedQuotes can open the rate screen.
     */
    private boolean firstLoad = true;
    /**
     * Registered in a field initializer, so it exists before the activity starts, as the activity
     * result API requires. onEdit launches it, and onEditResult reloads the list when the edit
     * screen returns RESULT_OK.
     */
    ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result)
    );

    // RadioGroup 选中状态改变监听
    RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only the two data-source buttons change the index; every other id reaches default
            // and does nothing.
            switch (checkedId) {
                case R.id.rbDataSource1:
                    dataSourceIndex = 0;
                    break;
                case R.id.rbDataSource2:
                    dataSourceIndex = 1;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_main);

        // The completion callback is empty. Ads are started on their own at the end of onCreate,
        // and only when adsEnabled is set.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        firstLoad = true;

        // settings must exist before loadStockList and refreshPages, which both read stored values
        // through it.
        settings = new StockPrefs(this);
        reminderCounter = settings.getRemainingNumber();

        handler = new ActivityHandler(this);

        // The list is created before the adapter, because getCount reads its size as soon as
        // setAdapter runs.
        stockItems = new ArrayList<Map<String, Object>>();
        // Fills stockItems, stockTable and stockTypes before the pager asks for pages, so the
        // first page count already matches the stored list.
        loadStockList();
        // 左右滑动view
        pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // The listener only redraws the selected page from stockItems. Swiping never triggers a
        // new quote request.
        setPageListener(viewPager);
        // Runs after setAdapter so that setCurrentItem can jump to the restored page. It also
        // starts the first quote request.
        refreshPages();

        if (adsEnabled) {
            adManager = new AdManager(MainLargeActivity.this);
            adManager.start();
        }
    }

    @Override
    public void onDestroy() {
        // adManager is non-null only when adsEnabled, so the guard mirrors the one in onCreate.
        if (adsEnabled) {
            adManager.destroy();
        }

        super.onDestroy();
        // Closes any dialog still open from a quote request that had not replied yet.
        dismissProgress();
        // Stores the current page so that refreshPages can restore it on the next onCreate. An
        // empty pager stores nothing, which leaves the previously saved value in place.
        if (pagerAdapter.getCount() > 0) {
            int curIndex = viewPager.getCurrentItem();
            if (curIndex >= 0 && curIndex < pagerAdapter.getCount()) {
                settings.setCurrentItem(curIndex);
            }
        }

    }

    @Override
    public void onPause() {
        if (adsEnabled) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            adManager.resume();
        }
    }

    /**
     * Reached through editLauncher after the edit screen closes. Any result other than RESULT_OK
     * leaves the list, the pages and the quotes untouched.
     */
    private void onEditResult(ActivityResult result) {
        // 如果返回结果code代表更改了编辑的内容，刷新当前界面代码
        if (result.getResultCode() == RESULT_OK) {
            // Get current item number
            int index = viewPager.getCurrentItem();
            // Reloads from preferences, where the edit screen changed the stored list. This
            // rebuilds every map, so time, open, low and high show "-" until the fetchQuotes reply
            // below fills them in.
            loadStockList();
            updateDetailView();
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page fragment
            // against the reloaded list instead of keeping stale pages.
            pagerAdapter.notifyDataSetChanged();
            viewPager.invalidate();
            if (pagerAdapter.getCount() > 0) {
                viewPager.setVisibility(View.VISIBLE);
                // If number was deleted, index should be within range
                if (index >= pagerAdapter.getCount()) {
                    index = pagerAdapter.getCount() - 1;
                }
                viewPager.setCurrentItem(index);
            } else {
                // With no stocks the pager is hidden. The request below still asks for "^STI", so
                // the header keeps updating.
                viewPager.setVisibility(View.INVISIBLE);
            }
            // Requests fresh quotes for the reloaded list. The reply redraws the page and saves
            // the list again.
            fetchQuotes();
        }
    }

    /**
     * Called once from onCreate, after the adapter is set, to draw the first page, restore the
     * saved page and start fetching.
     */
    private void refreshPages() {
        updateDetailView();

        // Now update View Pager page
        if (pagerAdapter.getCount() > 0) {
            // A saved index outside the current range is ignored. For example, a saved 4 with only
            // 3 stocks leaves the pager on page 0.
            int index = settings.getCurrentItem();
            if (index >= 0 && index < pagerAdapter.getCount()) {
                viewPager.setCurrentItem(index);
            }
        }

        fetchQuotes();
    }

    /**
     * Serialises the list as "type;symbol;company;price;change" entries, each followed by "@@",
     * and stores them under key "1". For example, one stock gives "T;ABC;Name;1.00;+0.05@@". The
     * type comes from stockTypes, and the other four fields come from the display maps.
     */
    private void saveStockList() {
        int num = stockItems.size();
        String type = "";
        String symbol;
        String company;
        String strikePrice;
        String change;
        String allStocks = "";

        for (int i = 0; i < num; i++) {
            Map<String, Object> stock = stockItems.get(i);
            symbol = (String) stock.get("tvStockNumber");
            company = (String) stock.get("tvStockName");
            strikePrice = (String) stock.get("tvStrikePrice");
            change = (String) stock.get("tvChange");
            type = stockTypes[i];

            // Entries with an empty symbol are not written, so they disappear on the next
            // loadStockList.
            if (!symbol.equals("")) {
                // Empty price and change are written as "-". String.split drops trailing empty
                // strings, so "T;ABC;Name;1.00;" would split into only four fields, and values[4]
                // in loadStockList would throw.
                if (strikePrice.equals("")) {
                    strikePrice = "-";
                }
                if (change.equals("")) {
                    change = "-";
                }
                allStocks += type + ";" + symbol + ";" + company + ";"
                        + strikePrice + ";" + change + "@@";
            }
        }
        // Replaces the whole stored list under key "1", the same key that loadStockList and
        // fetchQuotes read.
        settings.setStock("1", allStocks);
    }

    /**
     * Rebuilds stockItems, stockTable and stockTypes from the string written by saveStockList. The
     * three stay index-aligned: row j of each describes the same stock. At most MAX_STOCKS
     * entries are read, and extra stored entries are ignored. Every entry needs at least five
     * ';'-separated fields; with fewer, values[4] throws out of this method.
     */
    private void loadStockList() {
        // Initialize
        int num = settings.countStocks("1");
        Map<String, Object> map = null;
        String strStocks = null;
        String[] stocks;
        String[] values;
        String symbol;
        String company;
        String strikePrice;
        String change;
        int len;
        String type = "";

        stockItems.clear();
        // Blanks every row first, so rows past the end of the new list never keep the symbol, name
        // or type of a removed stock.
        for (int i = 0; i < AppConstants.MAX_STOCKS; i++) {
            stockTable[i][0] = "";
            stockTable[i][1] = "";
            stockTypes[i] = "";
        }
        if (num > 0) {
            strStocks = settings.getStockList("1");
            // A final "@@" adds no empty entry, because split drops trailing empty strings.
            stocks = strStocks.split("@@");
            len = stocks.length;

            // i and j always advance together. The j bound stops reading at MAX_STOCKS even when
            // more entries are stored.
            for (int i = 0, j = 0; i < len && j < AppConstants.MAX_STOCKS; i++, j++) {
                values = stocks[i].split(";");
                type = values[0];
                symbol = values[1];
                company = values[2];
                strikePrice = values[3];
                change = values[4];
                // Stored "-" values pass through unchanged. Only empty fields are turned into "-"
                // here.
                if (strikePrice.equals("")) {
                    strikePrice = "-";
                }
                if (change.equals("")) {
                    change = "-";
                }
                stockTable[j][0] = symbol;
                stockTable[j][1] = company;
                stockTypes[j] = type;

                map = new HashMap<String, Object>();
                // 标的代码
                map.put("tvStockNumber", symbol);
                // 标的类型
                map.put("tvStockType", type);
                // 标的名称
                map.put("tvStockName", company);
                // Time, low, high and open are never stored, so they start as "-" until a quote
                // reply fills them in.
                map.put("tvTime", "-");
                map.put("tvStrikePrice", strikePrice);
                map.put("tvChange", change);
                map.put("tvDayLow", "-");
                map.put("tvDayHigh", "-");
                map.put("tvOpen", "-");
                stockItems.add(map);
            }
        }
    }

    /**
     * USE_YAHOO_QUOTES picks both the fetcher here and the handler branch that parses its reply
     * (applyDetailedQuotes or applyBundleQuotes). The two must change together.
     */
    private void startQuoteRequest(String quotes, int quantity) {
        // An empty string sends no request. fetchQuotes always passes a string that starts with
        // "^STI", so from there a request is always started.
        if (quotes.length() > 0) {
            String strUrl;
            Thread compThread;
            // Use different data source
            if (AppConstants.USE_YAHOO_QUOTES) {
                strUrl = AppConstants.QUOTE_URL + quotes;
                // fetchQuotes has already called showProgress, so this second call finds the
                // dialog open and only sets its message.
                showProgress(resolveString(R.string.str_us_stock_info),
                        resolveString(R.string.str_read_stock_quote));
                // handleMessage applies a reply only when its "QueryType" equals QUOTE_QUERY_TYPE,
                // the same constant passed here.
                compThread = new StockQuoteFetcher(handler, strUrl, AppConstants.QUOTE_LIST_MODE, AppConstants.QUOTE_QUERY_TYPE);
            } else {
                // This URL starts from a string resource and appends the comma-separated symbols
                // after "&q=".
                strUrl = resolveString(R.string.str_google_stock_quote_head) + "&q=" + quotes;
                quoteThread = new StockQuoteFetcher(handler, strUrl, AppConstants.QUOTE_LIST_MODE, AppConstants.QUOTE_QUERY_TYPE);
                compThread = quoteThread;
            }
            // The request runs on the fetcher's own thread, and its results come back only as
            // messages to handler.
            compThread.start();
        }
    }

    /**
     * Hooks page selection to updateDetailView. Scroll callbacks are left empty because only the
     * settled page is redrawn.
     */
    private void setPageListener(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // Update display
                updateDetailView();
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Called when the scroll state changes
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Bound to the main looper, so handleMessage, and the view updates it starts, run on the UI
     * thread whichever thread the fetcher posts from.
     */
    public class ActivityHandler extends Handler {
        // Weak reference to the Activity
        private final WeakReference<MainLargeActivity> activityRef;

        public ActivityHandler(MainLargeActivity activity) {
            // 必须指定 Looper 为主线程的 Looper
            super(Looper.getMainLooper());
            // Holds the activity weakly, so a message that arrives after the activity has been
            // collected finds null and is dropped.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Get the reference of the Activity
            MainLargeActivity activity = activityRef.get();
            // Drops the message when the activity is gone, before any view or list is touched.
            if (activity == null) {
                return;
            }
            Bundle bundle;
            int queryType;

            // Process Message
            switch (msg.what) {
                // what 1 carries quote data, and only replies whose QueryType equals QUOTE_QUERY_TYPE are
                // applied. what 3, 5 and 8 only close the progress dialog.
                case 1:
                    // Update stocks
                    bundle = msg.getData();
                    queryType = bundle.getInt("QueryType");
                    if (queryType == AppConstants.QUOTE_QUERY_TYPE) {
                        // This test must match the one in startQuoteRequest, because the two
                        // parsers read the reply with different key tables.
                        if (AppConstants.USE_YAHOO_QUOTES) {
                            applyDetailedQuotes(bundle);
                        } else {
                            // Both flags are true, so stocks missing from the reply are blanked,
                            // and the page is redrawn, the list saved and the dialog closed.
                            applyBundleQuotes(bundle, true, true);
                        }
                    }
                    break;
                // These codes only close the dialog, leaving the list and the views as they were.
                case 3:
                case 5:
                case 8:
                    dismissProgress();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the request list. "^STI" always comes first so the index header can be filled,
     * followed by each stored symbol, comma-separated. Two stocks ABC and XYZ give "^STI,ABC,XYZ",
     * and an empty list still requests "^STI" alone. The count is capped at MAX_STOCKS to stay
     * inside stockTable.
     */
    private void fetchQuotes() {
        String quotes = "^STI";
        // Counts the stored entries rather than stockItems. The symbols themselves come from
        // stockTable, which loadStockList filled from the same store.
        int num = settings.countStocks("1");
        // Get quotes
        showProgress(resolveString(R.string.str_us_stock_info),
                resolveString(R.string.str_read_stock_quote));
        // Blank rows past the loaded list would add empty symbols. The MAX_STOCKS bound keeps i
        // inside stockTable.
        for (int i = 0; i < num && i < AppConstants.MAX_STOCKS; i++) {
            quotes = quotes + "," + stockTable[i][0];
        }
        startQuoteRequest(quotes, num);
    }

    /**
     * Scans reply rows 0 through StockSize-1 and returns the first row whose symbol key equals
     * symbol, or 100 when none does. Both parsers test for that 100. Keys have the form row + "_"
     * + key name, so row 2's symbol is read under "2_" followed by the QUOTE_KEYS symbol name.
     */
    private int findStockIndex(Bundle bundle, String symbol, String type) {
        // Stock Index
        int index = 100;
        // A missing "StockSize" reads as 0 from getInt, so the loop is skipped and 100 is
        // returned.
        int stockSize = bundle.getInt("StockSize");
        int keyColumn = AppConstants.KEY_COLUMN;
        for (int i = 0; i < stockSize; i++) {
            if (bundle.getString(i + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_SYMBOL][keyColumn]).equals(symbol)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Copies a reply read with GOOGLE_QUOTE_KEYS into the display maps. fullUpdate adds a redraw,
     * a save and a dialog close at the end. allStocks blanks stocks that are absent from the
     * reply; when it is false, they keep their previous values.
     */
    private void applyBundleQuotes(Bundle bundle, boolean fullUpdate, boolean allStocks) {
        try {
            int index;
            String symbol;
            String strikePrice;
            String change;
            String changePercent;
            String lastTime;
            String lastDate;
            Map<String, Object> stock;
            // Index
            int keyColumn = AppConstants.KEY_COLUMN;
            NumberFormat fmt = NumberFormat.getInstance();
            fmt.setMinimumFractionDigits(2);

            // Walks the local list rather than the reply, so reply rows with no matching stock are
            // ignored.
            int num = stockItems.size();
            for (int i = 0; i < num; i++) {
                index = findStockIndex(bundle, stockTable[i][0], stockTypes[i]);
                stock = stockItems.get(i);
                // Names and types are copied back from stockTable and stockTypes on every reply,
                // which keeps the maps consistent with the table.
                stock.put("tvStockNumber", stockTable[i][0]);
                stock.put("tvStockName", stockTable[i][1]);
                stock.put("tvStockType", stockTypes[i]);
                // 100 is findStockIndex's not-found value.
                if (index == 100) {
                    // Not found
                    if (allStocks) {
                        // Clears the quote fields for a stock absent from the reply, using "" for
                        // the price fields and "-" for open, low and high, as the found branch
                        // does for empty values.
                        stock.put("tvTime", "");
                        stock.put("tvChangePercent", "");
                        stock.put("tvStrikePrice", "");
                        stock.put("tvChange", "");
                        stock.put("tvOpen", "-");
                        stock.put("tvDayLow", "-");
                        stock.put("tvDayHigh", "-");
                    }
                } else {
                    // Found
                    stock = stockItems.get(i);
                    // Strike Price
                    if (bundle.getString(index + "_" + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_PRICE][keyColumn])
                            .equals("")) {
                        stock.put("tvStrikePrice", "");
                    } else {
                        strikePrice = bundle.getString(index + "_"
                                + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_PRICE][keyColumn]);
                        stock.put("tvStrikePrice", strikePrice);
                    }

                    // Change
                    if (bundle.getString(index + "_" + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_CHANGE][keyColumn])
                            .equals("")) {
                        stock.put("tvChange", "");
                    } else {
                        change = bundle.getString(index + "_"
                                + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_CHANGE][keyColumn]);
                        stock.put("tvChange", change);
                    }
                    // Change Percent
                    if (bundle.getString(index + "_" + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_CHANGE_PERCENT][keyColumn])
                            .equals("")) {
                        stock.put("tvChangePercent", "");
                    } else {
                        changePercent = bundle.getString(index + "_"
                                + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_CHANGE_PERCENT][keyColumn]);
                        stock.put("tvChangePercent", changePercent);
                    }
                    // 時刻
                    if ("".equals(bundle.getString(index + "_" + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_TIME][keyColumn]))) {
                        stock.put("tvTime", "");
                    } else {
                        lastTime = bundle.getString(index + "_"
                                + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_TIME][keyColumn]);
                        stock.put("tvTime", lastTime);
                    }
                    // 開始時価
                    if ("".equals(bundle.getString(index + "_" + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_OPEN][keyColumn]))) {
                        stock.put("tvOpen", "-");
                    } else {
                        lastDate = bundle.getString(index + "_"
                                + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_OPEN][keyColumn]);
                        stock.put("tvOpen", lastDate);
                    }
                    // 日中最安値
                    if ("".equals(bundle.getString(index + "_" + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_LOW][keyColumn]))) {
                        stock.put("tvDayLow", "-");
                    } else {
                        lastDate = bundle.getString(index + "_"
                                + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_LOW][keyColumn]);
                        stock.put("tvDayLow", lastDate);
                    }
                    // 日中最高値
                    if ("".equals(bundle.getString(index + "_" + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_HIGH][keyColumn]))) {
                        stock.put("tvDayHigh", "-");
                    } else {
                        lastDate = bundle.getString(index + "_"
                                + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_HIGH][keyColumn]);
                        stock.put("tvDayHigh", lastDate);
                    }
                    // Stock Symbol
                    symbol = bundle.getString(index + "_"
                            + AppConstants.GOOGLE_QUOTE_KEYS[AppConstants.GOOGLE_ROW_SYMBOL][keyColumn]);
                }
            }

            // Update view
            if (fullUpdate) {
                // The page is redrawn before saving. saveStockList then stores each price and
                // change, with "" written as "-".
                updateDetailView();
                saveStockList();
            }
        } catch (Exception ignored) {
        }
        // Sits outside the try, so the dialog closes even when parsing threw partway through the
        // loop.
        if (fullUpdate) {
            dismissProgress();
        }
    }

    /**
     * Copies a reply read with QUOTE_KEYS into the index header and the display maps, then redraws
     * and saves. Afterwards it always closes the dialog and may open one prompt: the reminder
     * while reminderCounter is below 75, otherwise the rate screen on the first reply only.
     */
    private void applyDetailedQuotes(Bundle bundle) {
        try {
            int index;
            String symbol;
            String strikePrice;
            String change;
            String changePercent;
            String lastTime;
            String lastDate;
            Map<String, Object> stock;
            // Index
            int keyColumn = AppConstants.KEY_COLUMN;
            NumberFormat fmt = NumberFormat.getInstance();
            fmt.setMinimumFractionDigits(2);

            // The header is filled only when the reply contains a "^STI" row. Otherwise it keeps
            // its previous text.
            index = findStockIndex(bundle, "^STI", "");
            if (index != 100) {
                updateIndexHeader(bundle, index);
            }

            // Stocks are matched by symbol, so the order of rows in the reply does not matter.
            int num = stockItems.size();
            for (int i = 0; i < num; i++) {
                index = findStockIndex(bundle, stockTable[i][0], stockTypes[i]);

                stock = stockItems.get(i);
                stock.put("tvStockNumber", stockTable[i][0]);
                stock.put("tvStockType", stockTypes[i]);
                stock.put("tvStockName", stockTable[i][1]);

                // Unlike applyBundleQuotes, a stock missing from this reply is always blanked.
                if (index == 100) {
                    // Not found
                    stock.put("tvTime", "");
                    stock.put("tvChangePercent", "");
                    stock.put("tvStrikePrice", "");
                    stock.put("tvChange", "");
                    stock.put("tvOpen", "-");
                    stock.put("tvDayLow", "-");
                    stock.put("tvDayHigh", "-");
                } else {
                    // Found
                    stock = stockItems.get(i);
                    // Strike Price
                    if (bundle.getString(index + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_PRICE][keyColumn])
                            .equals("")) {
                        stock.put("tvStrikePrice", "");
                    } else {
                        strikePrice = bundle.getString(index + "_"
                                + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_PRICE][keyColumn]);
                        stock.put("tvStrikePrice", strikePrice);
                    }

                    // Change
                    if (bundle.getString(index + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE][keyColumn])
                            .equals("")) {
                        stock.put("tvChange", "");
                    } else {
                        change = bundle.getString(index + "_"
                                + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE][keyColumn]);
                        stock.put("tvChange", change);
                    }
                    // Change Percent
                    if (bundle.getString(index + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE_PERCENT][keyColumn])
                            .equals("")) {
                        stock.put("tvChangePercent", "");
                    } else {
                        changePercent = bundle.getString(index + "_"
                                + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE_PERCENT][keyColumn]);
                        stock.put("tvChangePercent", changePercent);
                    }
                    // 時刻
                    if ("".equals(bundle.getString(index + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_TIME][keyColumn]))) {
                        stock.put("tvTime", "");
                    } else {
                        lastTime = bundle.getString(index + "_"
                                + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_TIME][keyColumn]);
                        stock.put("tvTime", lastTime);
                    }
                    // 開始時価
                    if ("".equals(bundle.getString(index + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_OPEN][keyColumn]))) {
                        stock.put("tvOpen", "-");
                    } else {
                        lastDate = bundle.getString(index + "_"
                                + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_OPEN][keyColumn]);
                        stock.put("tvOpen", lastDate);
                    }
                    // 日中最安値
                    if ("".equals(bundle.getString(index + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_LOW][keyColumn]))) {
                        stock.put("tvDayLow", "-");
                    } else {
                        lastDate = bundle.getString(index + "_"
                                + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_LOW][keyColumn]);
                        stock.put("tvDayLow", lastDate);
                    }
                    // 日中最高値
                    if ("".equals(bundle.getString(index + "_" + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_HIGH][keyColumn]))) {
                        stock.put("tvDayHigh", "-");
                    } else {
                        lastDate = bundle.getString(index + "_"
                                + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_HIGH][keyColumn]);
                        stock.put("tvDayHigh", lastDate);
                    }
                    // Stock Symbol
                    symbol = bundle.getString(index + "_"
                            + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_VOLUME][keyColumn]);
                }
            }

            // Update view
            updateDetailView();
            // Writes the fresh prices so that the next load starts from them instead of "-".
            saveStockList();
        } catch (Exception ignored) {
        }
        // Runs even when parsing threw, so the progress dialog never stays open after a reply.
        dismissProgress();
        // If the reminder has not been shown yet, show it after the quotes are read
        if (reminderCounter < 75) {
            // For example, with a stored counter of 10, the first reply opens the reminder and
            // sets the counter to 75. On a later launch the counter reads 75, so the first reply
            // opens the rate screen instead, subject to shouldPromptRate.
            showReminder();
        } else {
            // Ask for a rating on the first load
            if (firstLoad) {
                // firstLoad limits this to the first reply in each activity instance. Later
                // refreshes never prompt.
                maybeShowRate();
            }
        }
        // Cleared whichever branch ran, including the reminder branch.
        firstLoad = false;
    }

    /**
     * Only one dialog exists at a time. The first call creates and shows it, and later calls
     * before dismissal only replace its message.
     */
    private void showProgress(String title, String message) {
        // A null field means that no dialog was created or that the last one was dismissed.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message);
        } else {
            progressDialog.setMessage(message);
        }
    }

    private void dismissProgress() {
        // Any exception from dismiss is swallowed, so callers such as onDestroy carry on.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // Clearing the field makes the next showProgress create and show a new dialog.
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes the tapped View so that it can act as a click handler, and anchors the settings menu
     * to that view.
     */
    public void showPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_settings, popupMenu.getMenu());
        // 设置菜单项点击事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_stock_indices:
                        openStockIndices();
                        break;
                    case R.id.menu_news:
                        openStockWebsite();
                        break;
                    case R.id.menu_finance_news:
                        openFinanceNews();
                        break;
                    case R.id.menu_blog:
                        openBlog();
                        break;
                    case R.id.menu_exchange_rate:
                        openExchangeRate();
                        break;
                }
                // Returns true for every id, including ones with no case, so every click counts as
                // handled.
                return true;
            }
        });

        popupMenu.show();
    }

    private void openExchangeRate() {
        Intent intent = new Intent();
        intent.setClass(MainLargeActivity.this, ExchangeRateActivity.class);
        startActivity(intent);
    }

    private void openBlog() {
        Intent intent = new Intent();
        intent.setClass(MainLargeActivity.this, BlogActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the news screen with the fixed "world" values and "from" set to 1. onNews sends the
     * current stock with "from" set to 0.
     */
    private void openFinanceNews() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", "world");
        bundle.putString("stockName", getString(R.string.str_finance_news));
        bundle.putString("stockType", "world");
        bundle.putInt("from", 1);
        intent.putExtras(bundle);
        intent.setClass(MainLargeActivity.this, StockNewsActivity.class);
        startActivity(intent);
    }

    private void openStockIndices() {
        Intent intent = new Intent();
        intent.setClass(MainLargeActivity.this, StockIndicesMainActivity.class);
        startActivity(intent);
    }

    private void openStockWebsite() {
        Intent intent = new Intent();
        intent.setClass(MainLargeActivity.this, StockWebSiteActivity.class);
        startActivity(intent);
    }

    /**
     * Defers to handleBackPress, so one press alone never leaves the screen.
     */
    @Override
    public void onBackPressed() {
        handleBackPress();  // 处理返回键逻辑
    }

    // 处理返回键操作
    private void handleBackPress() {
        // 获取当前时间
        long currentTime = System.currentTimeMillis();
        // 如果时间间隔小于3秒，则退出
        if ((currentTime - lastBackPressTime) <= 3000) {
            // This is the second press inside 3000 ms. For example, presses at 10000 and 12500 ms
            // differ by 2500, so the toast is cancelled and the default back handling runs.
            if (null != backToast) {
                backToast.cancel();
            }
            super.onBackPressed();  // 退出应用
        } else {
            // 如果是第一次按返回键或者时间间隔超过3秒
            if (backToast == null) {
                // 只在第一次时创建 Toast
                backToast = Toast.makeText(this, R.string.exit_message, Toast.LENGTH_LONG);
            }
            // This is the first press, or a press after more than 3000 ms. The toast shows, and
            // the timer restarts from this press.
            backToast.show();  // 显示 Toast 提示
            // 更新上次按返回键的时间
            lastBackPressTime = currentTime;
        }
    }

    /**
     * The page count equals the number of stocks, so page i always shows row i of the lists.
     */
    public class SectionPagerAdapter extends FragmentStatePagerAdapter {
        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment carries only its position. The data is written into its view later by
            // updateDetailView.
            return SectionFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            int count = 0;
            // Returns 0 while the list is absent, so the pager shows no pages.
            if (stockItems != null) {
                count = stockItems.size();
            }

            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all pages, which keeps them
            // in step with a reloaded list.
            return POSITION_NONE;
        }
    }

    /**
     * Static with a public empty constructor, so the fragment manager can recreate it from its
     * arguments.
     */
    public static class SectionFragment extends Fragment {
        public SectionFragment() {
        }

        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            // Read back in onCreateView to build the tag that updateDetailView searches for.
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_large_main, container, false);
            // updateDetailView looks pages up with the tag "view_pager_key_" + index, so
            // section_format must render the number as a bare integer for the two tags to match.
            rootView.setTag("view_pager_key_" + getString(R.string.section_format, getArguments().getInt("section_number")));
            // Update Detail Title
            if (AppConstants.IS_PREMIUM) {
                ((TextView) rootView.findViewById(R.id.tvLargeStockDateTimeTitle)).setText(R.string.str_pe_eps);
                ((TextView) rootView.findViewById(R.id.tvLargeStockOpenPriceTitle)).setText(R.string.str_pe_ratio);
                ((TextView) rootView.findViewById(R.id.tvLargeStockDayLowTitle)).setText(R.string.str_pe_ratio);
                ((TextView) rootView.findViewById(R.id.tvStockDayHighTitle)).setText(R.string.str_beta);
            } else {
                ((TextView) rootView.findViewById(R.id.tvLargeStockDateTimeTitle)).setText(R.string.str_date_time);
                ((TextView) rootView.findViewById(R.id.tvLargeStockOpenPriceTitle)).setText(R.string.str_open);
                ((TextView) rootView.findViewById(R.id.tvLargeStockDayLowTitle)).setText(R.string.str_day_low);
                ((TextView) rootView.findViewById(R.id.tvStockDayHighTitle)).setText(R.string.str_day_high);
            }
            // The view holds only its titles here. Values and navigation labels are filled in by
            // updateDetailView once the page is found by its tag.
            return rootView;
        }
    }

    /**
     * Opens the rate screen only when settings exists and shouldPromptRate allows it.
     */
    public void maybeShowRate() {
        if (settings != null && settings.shouldPromptRate()) {
            Intent intent = new Intent();
            intent.setClass(MainLargeActivity.this, RateActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Sets the in-memory counter to 75 before the null check, so this activity will not show the
     * reminder again even if nothing was saved.
     */
    public void showReminder() {
        // 更新 rating 变量.
        reminderCounter = 75;
        if (settings != null) {
            // Persists 75, so later launches read it and skip the reminder.
            settings.setRemainingNumber(75);
            Intent intent = new Intent();
            intent.setClass(MainLargeActivity.this,
                    RemindingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the edit screen through editLauncher, so the result arrives in onEditResult.
     */
    public void onEdit(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("page", "1");
        intent.putExtras(bundle);
        intent.setClass(MainLargeActivity.this, StockEditActivity.class);
        editLauncher.launch(intent);
    }

    public void onRefresh(View view) {
        // With no stocks nothing is fetched, not even the "^STI" header.
        if (stockItems.size() <= 0) {
            return;
        }
        // Exceptions from starting the request are swallowed, which leaves the screen as it was.
        try {
            // Refresh
            fetchQuotes();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the chart menu, whose items lead to openChart and the three external pages.
     */
    public void onChart(View view) {
        showChartMenu(view);
    }

    /**
     * Builds the chart URL by appending the current page's symbol to CHART_URL_BASE.
     */
    private void openYahooChart() {
        if (stockItems.size() <= 0) {
            return;
        }
        int index = viewPager.getCurrentItem();
        // KEY_COLUMN and NAME_COLUMN index the two-column stockTable, so each must be 0 or
        // 1. The page index is valid here because the page count equals stockItems.size() and the
        // empty case returned above.
        String symbol = stockTable[index][AppConstants.KEY_COLUMN];
        String url = AppConstants.CHART_URL_BASE + symbol;
        openUrl(url, "Yahoo");
    }

    private void openYahooFinance() {
        if (stockItems.size() <= 0) {
            return;
        }
        int index = viewPager.getCurrentItem();
        // The page index matches a stockTable row because the page count equals stockItems.size().
        String symbol = stockTable[index][AppConstants.KEY_COLUMN];
        // With the symbol "ABC", the URL becomes QUOTE_PAGE_URL + "ABC?p=ABC&.tsrc=fin-srch".
        String url = AppConstants.QUOTE_PAGE_URL + symbol + "?p=" + symbol + "&.tsrc=fin-srch";
        openUrl(url, "Yahoo");
    }

    private void openBloomberg() {
        if (stockItems.size() <= 0) {
            return;
        }
        int index = viewPager.getCurrentItem();
        String symbol = stockTable[index][AppConstants.KEY_COLUMN];
        // The symbol is upper-cased first, so the entries in SYMBOL_SUFFIXES only match if they
        // are upper case.
        symbol = symbol.toUpperCase();
        String[] suffixes = AppConstants.SYMBOL_SUFFIXES;
        // replace removes every occurrence, not just a trailing one. With ".XX" in the list,
        // "abc.xx" becomes "ABC.XX", then "ABC", and after the next step "ABC:SP".
        for (String suffix : suffixes) {
            symbol = symbol.replace(suffix, "");
        }
        symbol += ":SP";
        String url = "https://www.bloomberg.com/quote/" + symbol;
        openUrl(url, "Bloomberg");
    }

    /**
     * Maps each chart menu item to its opener. Each opener returns early when there are no stocks.
     */
    private void showChartMenu(View view) {
        PopupMenu chartMenu = new PopupMenu(this, view);
        MenuInflater inflater = chartMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_stock_chart, chartMenu.getMenu());
        // 设置菜单项点击事件
        chartMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ids with no case are ignored but still reported as handled.
                switch (item.getItemId()) {
                    case R.id.menu_app_chart:
                        openChart();
                        break;
                    case R.id.menu_yahoo_chart:
                        openYahooChart();
                        break;
                    case R.id.menu_yahoo_finance:
                        openYahooFinance();
                        break;
                    case R.id.menu_bloomberg_finance:
                        openBloomberg();
                        break;
                }
                return true;
            }
        });

        chartMenu.show();
    }

    /**
     * With OPEN_LINKS_IN_APP the page opens in WebViewActivity with JavaScript on and no ads or buttons.
     * Otherwise the system browser is chosen, and a failure to start it is ignored.
     */
    private void openUrl(String url, String title) {
        if (AppConstants.OPEN_LINKS_IN_APP) {
            // Display it in WebView
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("company", title);
            bundle.putBoolean("enableAdmob", false);
            bundle.putBoolean("isJavaScript", true);
            bundle.putBoolean("buttonLayoutVisibility", false);
            intent.putExtras(bundle);
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
        } else {
            // 以浏览器的形式打开
            try {
                // The selector resolves to the device's main browser app, and the page URL travels
                // as its data.
                Intent selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                        Intent.CATEGORY_APP_BROWSER);
                selector.setData(Uri.parse(url));
                startActivity(selector);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A thin wrapper over getString, used when building progress messages and URLs.
     */
    private String resolveString(int id) {
        return getString(id);
    }

    /**
     * Passes the current page's symbol, name and type to the single-stock screen, with request
     * code 202.
     */
    public void onSingleActivity(View view) {
        if (stockItems.size() <= 0) {
            return;
        }
        int index = viewPager.getCurrentItem();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber",
                stockTable[index][AppConstants.KEY_COLUMN]);
        bundle.putString("stockName", stockTable[index][AppConstants.NAME_COLUMN]);
        bundle.putString("stockType", stockTypes[index]);
        bundle.putString("page", "1");
        intent.putExtras(bundle);
        intent.setClass(this, SingleStockActivity.class);
        startActivityForResult(intent, 202);
    }

    /**
     * Public so that the chart menu can call it. It sends the same extras as onSingleActivity to
     * the chart screen.
     */
    public void openChart() {
        if (stockItems.size() <= 0) {
            return;
        }
        int index = viewPager.getCurrentItem();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", stockTable[index][AppConstants.KEY_COLUMN]);
        bundle.putString("stockName", stockTable[index][AppConstants.NAME_COLUMN]);
        bundle.putString("stockType", stockTypes[index]);
        bundle.putString("page", "1");
        intent.putExtras(bundle);
        intent.setClass(this, ChartActivity.class);
        startActivity(intent);
    }

    /**
     * Opens news for the current page's stock. Symbol and name come from the display map, which
     * always holds the same values as stockTable after each load or reply.
     */
    public void onNews(View view) {
        if (stockItems.size() <= 0) {
            return;
        }
        int index = viewPager.getCurrentItem();
        Map<String, Object> stock = stockItems.get(index);
        String symbol = (String) stock.get("tvStockNumber");
        String company = (String) stock.get("tvStockName");
        String type = stockTypes[index];

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", symbol);
        bundle.putString("stockName", company);
        bundle.putString("stockType", type);
        // A "from" of 0 marks a single-stock request, as opposed to 1 from openFinanceNews.
        bundle.putInt("from", 0);
        intent.putExtras(bundle);
        intent.setClass(MainLargeActivity.this, StockNewsActivity.class);
        startActivity(intent);
    }

    /**
     * Fills the three header views from reply row loc, reading the values with QUOTE_KEYS. Any
     * exception is swallowed, leaving the header partly or wholly as it was.
     */
    public void updateIndexHeader(Bundle bundle, int loc) {
        try {
            String change, per, strPercent;
            int keyColumn = AppConstants.KEY_COLUMN;
            int changeSign = 0;
            int color = Color.BLACK;
            // Price, Change, Change Percent
            TextView textView = findViewById(R.id.tvLargeIndexPrice);
            per = bundle.getString(loc
                    + "_"
                    + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_PRICE][keyColumn]);
            // A missing or empty price shows as "-".
            if (per == null || "".equals(per)) {
                per = "-";
            }
            textView.setText(per);
            // Change
            textView = findViewById(R.id.tvLargeChange);
            change = bundle.getString(loc
                    + "_"
                    + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE][keyColumn]);
            if (change != null && !"".equals(change)) {
                // The sign is replaced by a marker character and the text is colored. For example,
                // "+12.34" becomes the up marker followed by "12.34", and changeSign becomes 1.
                if (change.startsWith("+")) {
                    changeSign = 1;
                    color = 0xff008000;
                    change = "\u25B3"
                            + change.substring(1, change.length());
                } else if (change.startsWith("-") && change.length() > 1) {
                    changeSign = 2;
                    color = 0xffff0000;
                    change = "\u25BD"
                            + change.substring(1, change.length());
                }
            } else {
                change = "-";
            }
            // The percent below reuses this color, so the price change and its percent always
            // share one color.
            textView.setTextColor(color);
            textView.setText(change);
            // Change Percent
            textView = findViewById(R.id.tvLargeChangePercent);
            per = bundle.getString(loc
                    + "_"
                    + AppConstants.QUOTE_KEYS[AppConstants.QUOTE_ROW_CHANGE_PERCENT][keyColumn]);
            if (per != null && !"".equals(per) && per.length() > 0) {
                // A '+' is added only after a positive change. For example, "0.50" becomes
                // "+0.50%", while "-0.50" becomes "-0.50%" because it keeps its own sign.
                if (changeSign == 1) {// change 為正
                    strPercent = "+" + per;
                } else {
                    strPercent = per;
                }
                strPercent = strPercent + "%";
            } else {
                strPercent = "-";
            }
            textView.setTextColor(color);
            textView.setText(strPercent);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Redraws only the current page from its stockItems map, and fills in the names of the
     * neighbouring stocks for the next and previous labels. Every step sits in one try, so a page
     * that is not yet attached, or any failure, leaves it unchanged.
     */
    public void updateDetailView() {
        // Initialize
        int index = viewPager.getCurrentItem();
        try {
            // Covers a call that arrives before onCreate has created the list.
            if (stockItems == null) {
                return;
            }
            int len = stockItems.size();
            // Stops on an empty list, or while the pager's index is past a shortened list.
            if (index >= len || index < 0) {
                return;
            }
            Map<String, Object> stock = stockItems.get(index);
            String type = (String) stock.get("tvStockType");
            String symbol = (String) stock.get("tvStockNumber");
            String company = (String) stock.get("tvStockName");
            String strikePrice = (String) stock.get("tvStrikePrice");
            String change = (String) stock.get("tvChange");
            String changePercent = (String) stock.get("tvChangePercent");
            String lastTime = (String) stock.get("tvTime");
            String dayLow = (String) stock.get("tvDayLow");
            String dayHigh = (String) stock.get("tvDayHigh");
            String dayOpen = (String) stock.get("tvOpen");

            String key = "view_pager_key_" + index;
            // Returns null when this page's view is not attached yet. The first use below then
            // throws into the catch, and nothing is drawn.
            View rootView = viewPager.findViewWithTag(key);
            int color = Color.BLACK;
            int changeSign = 0;

            // Update Detail Title
            changeDetailTitle(rootView);

            // Position
            TextView textView = rootView
                    .findViewById(R.id.tvStockNumber);
            // A 1-based position, so page 1 of 5 shows "2/5".
            textView.setText((index + 1) + "/" + stockItems.size());

            // Symbol
            textView = rootView
                    .findViewById(R.id.tvLargeStockSymbol);
            // The symbol is shown through SymbolNormalizer, using the stored type. The raw symbol
            // stays in the maps and in stockTable.
            textView.setText(SymbolNormalizer.normalizeSymbol(symbol, type));

            // Company
            textView = rootView
                    .findViewById(R.id.tvLargeStockCompany);
            textView.setText(company);

            // Price
            textView = rootView.findViewById(R.id.tvLargeStockPrice);
            textView.setText(strikePrice);

            // Change
            if (!"".equals(change)) {
                // Same rule as the index header: a leading '+' or '-' is swapped for a marker
                // character and sets the color. Empty or null values become "-".
                if (change != null && change.startsWith("+")) {
                    changeSign = 1;
                    color = 0xff008000;
                    change = "\u25B3"
                            + change.substring(1, change.length());
                } else if (change != null && change.startsWith("-")
                        && change.length() > 1) {
                    changeSign = 2;
                    color = 0xffff0000;
                    change = "\u25BD"
                            + change.substring(1, change.length());
                }
            } else {
                change = "-";
            }

            textView = rootView.findViewById(R.id.tvLargeChange);
            textView.setTextColor(color);
            textView.setText(change);

            // Change Percent
            if (!"".equals(changePercent) && changePercent != null
                    && changePercent.length() > 0) {
                // As in the header, the '+' is added only after a positive change, and empty or
                // null percents show as "-".
                if (changeSign == 1) {// change为正
                    changePercent = "+" + changePercent;
                }
                changePercent = changePercent + "%";
            } else {
                changePercent = "-";
            }

            textView = rootView
                    .findViewById(R.id.tvLargeStcokChangePercent);
            textView.setTextColor(color);
            textView.setText(changePercent);

            // Date Time
            textView = rootView
                    .findViewById(R.id.tvLargeStockDateTime);
            textView.setText(lastTime);

            // 開始時価
            textView = rootView
                    .findViewById(R.id.tvLargeStockOpenPrice);
            textView.setText(dayOpen);

            // 日中最安値
            textView = rootView
                    .findViewById(R.id.tvLargeStockDayLow);
            textView.setText(dayLow);

            // 日中最高値
            textView = rootView.findViewById(R.id.tvStockDayHigh);
            textView.setText(dayHigh);
            ImageView btnNext = rootView.findViewById(R.id.btnNext);
            ImageView btnLast = rootView.findViewById(R.id.btnLast);
            // A single stock has no neighbours, so both labels are blanked, the previous button is
            // hidden, and the code falls through to hide the next button.
            if (len == 1) {
                ((TextView) rootView.findViewById(R.id.tvNext)).setText("");
                ((TextView) rootView.findViewById(R.id.tvLast)).setText("");
                btnLast.setVisibility(View.INVISIBLE);
            } else if (index == 0) {
                ((TextView) rootView.findViewById(R.id.tvNext))
                        .setText(SymbolNormalizer.normalizeSymbol(stockTable[index + 1][0], stockTypes[index + 1]));
                ((TextView) rootView.findViewById(R.id.tvLast)).setText("");
                btnLast.setVisibility(View.INVISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                // The first page returns here with next shown, so the line that hides next is
                // skipped.
                return;
            } else if (index == len - 1) {
                ((TextView) rootView.findViewById(R.id.tvNext)).setText("");
                ((TextView) rootView.findViewById(R.id.tvLast))
                        .setText(SymbolNormalizer.normalizeSymbol(stockTable[index - 1][0], stockTypes[index - 1]));
                btnLast.setVisibility(View.VISIBLE);
            } else {
                ((TextView) rootView.findViewById(R.id.tvLast))
                        .setText(SymbolNormalizer.normalizeSymbol(stockTable[index - 1][0], stockTypes[index - 1]));
                ((TextView) rootView.findViewById(R.id.tvNext))
                        .setText(SymbolNormalizer.normalizeSymbol(stockTable[index + 1][0], stockTypes[index + 1]));
                btnLast.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                return;
            }
            // Reached only for a single stock or the last page, where there is no next stock.
            btnNext.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the four detail titles according to IS_PREMIUM. The texts match those in onCreateView,
     * so the two must change together, and a null rootView throws to the caller.
     */
    public void changeDetailTitle(View rootView) {
        if (AppConstants.IS_PREMIUM) {
            ((TextView) rootView.findViewById(R.id.tvLargeStockDateTimeTitle)).setText(R.string.str_pe_eps);
            ((TextView) rootView.findViewById(R.id.tvLargeStockOpenPriceTitle)).setText(R.string.str_pe_ratio);
            ((TextView) rootView.findViewById(R.id.tvLargeStockDayLowTitle)).setText(R.string.str_pe_ratio);
            ((TextView) rootView.findViewById(R.id.tvStockDayHighTitle)).setText(R.string.str_beta);
        } else {
            ((TextView) rootView.findViewById(R.id.tvLargeStockDateTimeTitle)).setText(R.string.str_date_time);
            ((TextView) rootView.findViewById(R.id.tvLargeStockOpenPriceTitle)).setText(R.string.str_open);
            ((TextView) rootView.findViewById(R.id.tvLargeStockDayLowTitle)).setText(R.string.str_day_low);
            ((TextView) rootView.findViewById(R.id.tvStockDayHighTitle)).setText(R.string.str_day_high);
        }
    }
}
