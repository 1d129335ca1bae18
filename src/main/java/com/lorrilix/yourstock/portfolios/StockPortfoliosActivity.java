/*
 * Keeps a list of stock holdings, stored by PortfolioStore as one string of records, and shows
 * each holding's cost, latest quote, market value and profit. Each refresh parses the store into
 * parallel arrays and into the row maps behind the adapter, builds one quote query from the
 * symbols and starts a fetch thread. The thread reports to QuoteHandler on the main thread, and
 * applyQuotes then matches each row to its quote by the normalized symbol. Editing a row through
 * the popup and deleting rows through the checklist dialog both rewrite the whole store and then
 * refresh. The arrays and the items list share one index per row, which stays valid only until the
 * next reload.
 */
package com.lorrilix.yourstock.portfolios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.largefontsingaporestock.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ads.AdListener;
import ads.AdRequest;
import ads.AdSize;
import ads.AdView;
import portfolio.PortfolioStore;
import portfolio.StockPortfolioAdapter;
import stocks.quote.StockQuoteFetcher;
import app.stock.AppConstants;
import app.stock.StockPrefs;

public class StockPortfoliosActivity extends Activity implements View.OnClickListener {
	private ListView listView;
	private QuoteHandler handler;
	private StockPortfolioAdapter adapter;
	private List<Map<String, Object>> items;
	private PopupWindow editPopup;
	private ProgressDialog progressDialog;
	private PortfolioStore portfolioStore;

	/**
	 * Fixed-capacity parallel arrays; after loadPortfolios, slot j holds the holding shown in row
	 * j of items, and slots past the last loaded row keep empty strings.
	 */
	private String exchanges[] = new String[AppConstants.MAX_HOLDINGS];
	private String codes[] = new String[AppConstants.MAX_HOLDINGS];
	private String names[] = new String[AppConstants.MAX_HOLDINGS];
	private float costs[] = new float[AppConstants.MAX_HOLDINGS];
	private float units[] = new float[AppConstants.MAX_HOLDINGS];

	/**
	 * Quantities multiply costs and the quoted price in every value shown, so they must line up
	 * with costs by index.
	 */
	private int quantities[] = new int[AppConstants.MAX_HOLDINGS];

	private AdView adView;
	/**
	 * Holds only the feed thread; the fetcher started under USE_YAHOO_QUOTES lives in a local in
	 * fetchQuotes.
	 */
	private StockFeedThread quoteThread;
	private StockPrefs prefs;
	private int theme;
	private Button getInfoButton;
	private Button deleteButton;
	private Button addButton;
	/**
	 * adView is created only when this is true, so every adView call in the lifecycle methods is
	 * guarded by it.
	 */
	private boolean adsEnabled = AppConstants.SHOW_BANNER;
	/**
	 * Row whose edit popup is open; updatePurchase writes the new values into this position.
	 */
	private int selectedIndex;
	// entries are "position + symbol" of the rows checked for deletion
	private ArrayList<CharSequence> pendingDeletes = new ArrayList<CharSequence>();
	/**
	 * Labels for the delete checklist, rebuilt from the rows each time it opens.
	 */
	protected CharSequence[] stockCodes;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnGetStockPortfoliosInfo) {
			refreshQuotes();
		} else if (v.getId() == R.id.btnAddStockPortfolios) {

			// The arrays cannot hold more than MAX_HOLDINGS records, so the search screen is not
			// opened once the store is full.
			if (portfolioStore.getCount() >= AppConstants.MAX_HOLDINGS) {
				Toast.makeText(getApplicationContext(),
						resString(R.string.str_max_num_of_stock),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent();
			// Any holding added there shows up when this activity resumes, because onResume
			// refreshes from the store.
			intent.setClass(this, StockPortfoliosSearchActivity.class);
			startActivity(intent);

		} else if (v.getId() == R.id.btnDeleteStockPortfolios) {

			onDeleteClicked();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new StockPrefs(this);
		// The theme is read once, so a change in the preference shows only when the activity is
		// created again.
		theme = prefs.getStockDisplayMode();
		if (theme == AppConstants.LIGHT_THEME) {
			setContentView(R.layout.activity_stock_portfolios);
		} else {
			setContentView(R.layout.activity_stock_portfolios_black);
		}
		listView = findViewById(R.id.stockPortfoliosList);
		if (theme == AppConstants.LIGHT_THEME) {
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFCC00")));
			listView.setDividerHeight(3);
		} else {
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
			listView.setDividerHeight(2);
		}

		// Created before any fetch can start; the threads post their results to it.
		handler = new QuoteHandler();

		portfolioStore = new PortfolioStore(this);
		// Must run before onResume, because refreshQuotes uses items and adapter without checking
		// for null.
		setupAdapter();
		getInfoButton = findViewById(R.id.btnGetStockPortfoliosInfo);
		getInfoButton.setOnClickListener(this);
		addButton = findViewById(R.id.btnAddStockPortfolios);
		addButton.setOnClickListener(this);
		deleteButton = findViewById(R.id.btnDeleteStockPortfolios);
		deleteButton.setOnClickListener(this);

		setupItemClick();

		if (adsEnabled) {
			setupAds();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adsEnabled) {
			adView.destroy();
		}
		// Closes a progress dialog still open from a fetch that had not reported back.
		dismissProgress();
		items.clear();
		portfolioStore = null;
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
		// Each resume reloads the store and requests fresh quotes, so changes made on other
		// screens appear here.
		refreshQuotes();
	}

	/**
	 * Example: the stored text "NYSE;IBM;Intl;120.50;;10@@" gives one group; splitting it on ";"
	 * keeps the empty units field, so six fields are read and costs become 120.5, units 0 and
	 * quantity 10. Costs, units and quantities are not reset, only overwritten.
	 */
	private void loadPortfolios() {
		int size = portfolioStore.getCount();
		for (int i = 0; i < AppConstants.MAX_HOLDINGS; i++) {
			codes[i] = "";
			exchanges[i] = "";
			names[i] = "";
		}
		// With no records the rows are left as they are; refreshQuotes clears them itself in this
		// case.
		if (size <= 0) {
			return;
		}
		String values = portfolioStore.getPortfolios();
		String groups[] = values.split("@@");

		int count = groups.length;
		items.clear();
		int j = 0;
		// i indexes the stored records and j the arrays and rows, so a record that is skipped
		// leaves no gap.
		for (int i = 0; i < count; i++) {
			// Records past the array capacity are ignored.
			if (j >= AppConstants.MAX_HOLDINGS) {
				break;
			}
			Map<String, Object> itemMap;
			itemMap = new HashMap<String, Object>();
			String args[] = groups[i].split(";");

			try {
				// record: exchange;symbol;name;cost;units;quantity
				String ex = args[0];
				String code = args[1];
				String name = args[2];
				String cost = args[3];
				String unit = args[4];
				String qty = args[5];
				exchanges[j] = ex;
				codes[j] = code;
				names[j] = name;

				if (cost.length() <= 0) {
					costs[j] = 0;
				} else {
					// Stored costs can carry grouping commas, e.g. "1,234.50" becomes 1234.5.
					cost = cost.replace(",", "");
					costs[j] = Float.valueOf(cost);
				}

				if (unit.length() <= 0) {
					units[j] = 0;
				} else {
					// The units field is parsed as an integer, so a decimal there throws and the
					// record is skipped.
					units[j] = Integer.valueOf(unit);
				}
				quantities[j] = Integer.valueOf(qty);
				// j advances only after every number has parsed, so the next record overwrites the
				// strings already set for a failed one.
				j++;

				// Quote columns start blank and are filled by applyQuotes or resetRows.
				itemMap.put("tvStockNumber", code);
				itemMap.put("tvStockPrice", "");
				itemMap.put("tvStockChange", "");
				itemMap.put("tvTotalBuyValue", "");
				itemMap.put("tvTotalCurrentValue", "");
				itemMap.put("tvTotalProfit", "");
				itemMap.put("tvProfitChange", "");
				items.add(itemMap);
			} catch (Exception e) {
				// a record with fewer than six fields or an unparsable number is skipped; storage
				// keeps it until an edit or a delete rewrites the records from the rows.
			}
		}
	}

	/**
	 * Rewrites the store from the loaded rows, leaving out those checked in the delete dialog.
	 * Keys join row position and symbol, e.g. row 2 with "IBM" gives "2IBM", so two rows with the
	 * same symbol are told apart.
	 */
	private void savePortfolios() {
		int count = items.size();

		// US formatting keeps "." as the decimal point, which is what loadPortfolios expects when
		// it parses the cost back.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		String result = "";
		for (int i = 0; i < count; i++) {
			Map<String, Object> itemMap = items.get(i);
			String code = (String) itemMap
					.get("tvStockNumber");
			String key = i + code;
			int index = pendingDeletes.indexOf(key);
			if (index >= 0) {
				continue;
			}
			// the cost is written with two decimals in US form, whatever the device's locale, and
			// may contain grouping commas; the units field is always written empty.
			String ex = exchanges[i];
			String name = names[i];
			// record: exchange;symbol;name;cost;units;quantity
			result += ex + ";" + codes[i]
					+ ";" + name
					+ ";"
					+ numberFormat.format(costs[i])
					+ ";"
					+ ";"
					+ String.valueOf(quantities[i]) + "@@";
		}

		portfolioStore.setPortfolios(result);

		portfolioStore.getCount();

		// Reloading renumbers the remaining rows from zero.
		refreshQuotes();
	}

	/**
	 * an empty query does nothing and shows no progress; USE_YAHOO_QUOTES selects both the URL form and
	 * the fetching thread, and both report to handler.
	 */
	private void fetchQuotes(String url) {
		if (url.length() > 0) {
			if (AppConstants.USE_YAHOO_QUOTES) {
				// The symbols are placed between a prefix and a suffix read from string resources.
				url = resString(R.string.str_yahoo_stock_address) + url + "&"
						+ resString(R.string.str_yahoo_stock_function);
				showProgress(resString(R.string.str_us_stock_info),
						resString(R.string.str_read_stock_quote));
				Thread quoteThread = new StockQuoteFetcher(handler, url,
						AppConstants.QUOTE_LIST_MODE, AppConstants.QUOTE_QUERY_TYPE);
				quoteThread.start();
			} else {
				url = resString(R.string.str_google_stock_quote_head) + "&q="
						+ url;
				showProgress(resString(R.string.str_us_stock_info),
						resString(R.string.str_read_stock_quote));
				quoteThread = new StockFeedThread(handler, url);
				quoteThread.start();
			}
		}
	}

	private void setupAds() {
		adView = new AdView(this);
		adView.setAdUnitId(AppConstants.AD_UNIT_ID);
		adView.setAdSize(AdSize.BANNER);

		LinearLayout adsLayout = (LinearLayout) findViewById(R.id.llAdView);
		// The banner sits in the llAdView layout of whichever theme layout was inflated.
		adsLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// the ad layout stays hidden until the listener's onAdLoaded callback runs.
		adsLayout.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				LinearLayout adsLayout = (LinearLayout) findViewById(R.id.llAdView);
				adsLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// Only positions inside the stored record count open the editor.
				int size = portfolioStore.getCount();
				if (pos >= size) {
					return;
				}
				// Set before the popup opens so its OK button knows which row to rewrite.
				selectedIndex = pos;
				// The title joins the symbol and the name with no separator.
				showEditDialog(codes[pos] + names[pos], costs[pos],
						quantities[pos]);
			}
		});
	}

	/**
	 * Builds the first rows straight from the store, without parsing numbers; the arrays stay
	 * empty until the first refresh.
	 */
	private void setupAdapter() {
		String values[] = null;
		items = new ArrayList<Map<String, Object>>();
		String tradeData = portfolioStore.getPortfolios();
		values = tradeData.split("@@");
		int size = values.length;
		// Splitting an empty string yields one empty element, so an empty store is forced to zero
		// rows here.
		if (tradeData.length() <= 0) {
			size = 0;
		}
		for (int i = 0; i < size; i++) {
			Map<String, Object> itemMap = new HashMap<String, Object>();
			String args[] = values[i].split(";");
			// record: exchange;symbol;name;cost;units;quantity
			String ex = args[0];
			String code = args[1];
			String name = args[2];
			String cost = args[3];
			String unit = args[4];
			String qty = args[5];

			itemMap.put("tvStockNumber", code);
			itemMap.put("tvStockPrice", "");
			itemMap.put("tvStockChange", "");
			itemMap.put("tvTotalBuyValue", "");
			itemMap.put("tvTotalCurrentValue", "");
			itemMap.put("tvTotalProfit", "");
			itemMap.put("tvProfitChange", "");

			items.add(itemMap);
		}

		// The adapter is given the items list itself, so changing the maps and then calling
		// notifyDataSetChanged redraws the list.
		adapter = new StockPortfolioAdapter(
				this,
				items,
				R.layout.stock_portfolios_list_item,
				new String[] {
						"tvStockNumber",
						"tvStockPrice",
						"tvStockChange",
						"tvTotalBuyValue",
						"tvTotalCurrentValue",
						"tvTotalProfit",
						"tvProfitChange",
						"tvBuyQty1",
						"tvBuyQty2" },
				new int[] { R.id.tvStockNumber, R.id.tvStockName,
						R.id.tvStrikePrice, R.id.tvChange, R.id.tvBuyQty1,
						R.id.tvBuyQty2 }, theme);
		listView.setAdapter(adapter);
	}

	/**
	 * Shows each row without quote data: the buy value only, with "-" and "e" in the quote
	 * columns. Example: 10 units at 120.5 give "1,205.00".
	 */
	private void resetRows() {
		int size = items.size();
		NumberFormat nf = new DecimalFormat("#,###,###,###,##0.00");
		NumberFormat nfInt = new DecimalFormat("#,###,###,###,###");
		Map<String, Object> itemMap = null;
		float valueBuy, qty;

		for (int i = 0; i < size; i++) {
			itemMap = items.get(i);

			qty = quantities[i];
			valueBuy = qty * costs[i];

			itemMap.put("tvStockNumber", codes[i]);
			itemMap.put("tvStockPrice", "-");
			itemMap.put("tvStockChange", "e");
			itemMap.put("tvTotalBuyValue",
					nf.format(valueBuy));
			itemMap.put("tvTotalCurrentValue", "-");
			itemMap.put("tvProfitChange", "e");
			itemMap.put("tvTotalProfit", "-");
			itemMap.put("tvBuyQty1",
					nfInt.format(quantities[i]));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * shows a toast and returns false for an empty, non-integer, negative or zero quantity, or for
	 * an empty or non-numeric price; other values pass.
	 */
	private boolean validateInput(String qtyText, String costText) {
		Context context = getApplicationContext();

		long qty = parseQuantity(qtyText);
		String result = null;
		if (qty == -1) {
			result = resString(R.string.str_enter_number_of_units_purchased);
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			return false;
		} else if (qty == -2) {
			result = resString(R.string.str_enter_correct_number_of_units_purchased);
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			return false;
		} else if (qty == 0) {
			result = resString(R.string.str_number_of_units_purchased_is_zero);
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			return false;
		}

		// Only the -1 and -2 results from parsePrice are rejected.
		float cost = parsePrice(costText);

		if (cost == -1) {
			context = getApplicationContext();
			result = resString(R.string.str_enter_purchase_price_per_unit);
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			return false;
		} else if (cost == -2) {
			context = getApplicationContext();
			result = resString(R.string.str_enter_correct_purchase_price_per_unit);
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// -1 for empty input, -2 for input that is not a number
	private float parsePrice(String priceText) {
		float price = 0;
		try {
			if (priceText == null || priceText.length() == 0) {
				price = -1;
				return price;
			}
			// Float.parseFloat also takes forms such as "1e3", read as 1000.
			price = Float.parseFloat(priceText);
		} catch (Exception e) {
			price = -2;
		}
		return price;
	}

	// -1 for empty input, -2 for input that is not a number or is negative
	private long parseQuantity(String qtyText) {
		long quantity = 0;
		try {
			if (qtyText == null || qtyText.length() == 0) {
				quantity = -1;
				return quantity;
			}
			// Text beyond int range throws and becomes -2; zero is returned as 0 and is rejected
			// by validateInput.
			quantity = Integer.parseInt(qtyText);
			if (quantity < 0) {
				quantity = -2;
			}
		} catch (Exception e) {
			quantity = -2;
		}
		return quantity;
	}

	private void showEditDialog(String title, float cost, int quantity) {
		// Only one editor popup can be open at a time; a cancelled one no longer counts as
		// showing.
		if (editPopup != null && editPopup.isShowing()) {
			return;
		}

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.stock_portfolios_edit_dialog,
				null);

		final EditText editQuantity = (EditText) layout
				.findViewById(R.id.dialogEditTextQty);
		final EditText editCost = (EditText) layout
				.findViewById(R.id.dialogEditTextPrice);
		TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
		Button btnOK = (Button) layout.findViewById(R.id.btnOK);
		Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		editQuantity.setText(String.valueOf(quantity));
		// Example: a cost of 1234.5 is formatted as "1,234.50" and shown as "1234.50".
		editCost.setText(nf.format(cost).replace(",", ""));

		tvTitle.setText(title);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String qtyText = editQuantity.getText().toString().trim();
				String costText = editCost.getText().toString().trim();
				// Commas typed by the user are removed before validating, so "1,000" passes as
				// 1000.
				if (costText != null && costText.length() > 0) {
					costText = costText.replace(",", "");
				}

				boolean isCorrect = validateInput(qtyText, costText);
				if (isCorrect) {

					// The popup is dismissed only after valid input has been written; after
					// invalid input it stays open with its toast.
					updatePurchase(qtyText, costText);
					editPopup.dismiss();
					editPopup = null;
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPopup.dismiss();
			}
		});

		// The popup is created without focus, and then made focusable and updated so its text
		// fields can take keyboard input.
		editPopup = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
		editPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);
		editPopup.setFocusable(true);
		editPopup.setOutsideTouchable(false);
		editPopup.update();
	}

	private void showProgress(String title, String message) {
		// A dialog that is already open is reused and only its message changes.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, message);
		} else {
			progressDialog.setMessage(message);
		}
	}

	/**
	 * Exceptions from dismiss are ignored; the field is nulled only when dismiss returns, so the
	 * next showProgress opens a new dialog.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Rewrites every loaded row. The selected row takes the validated text as typed, minus commas,
	 * and the other rows are formatted from the arrays.
	 */
	private void updatePurchase(String quantity, String cost) {
		int size = items.size();

		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		String result = "";
		for (int i = 0; i < size; i++) {
			String ex = exchanges[i];
			String code = codes[i];
			String name = names[i];
			String costText = "";
			String quantityText = "";
			if (i == selectedIndex) {
				quantityText = quantity;
				costText = cost;
			} else {
				// Unchanged costs get two decimals and grouping commas, e.g. 1234.5 becomes
				// "1,234.50".
				costText = numberFormat.format(costs[i]);
				quantityText = String.valueOf(quantities[i]);
			}

			// record: exchange;symbol;name;cost;units;quantity
			result += ex + ";" + code
					+ ";" + name
					+ ";" + costText
					+ ";"
					+ ";" + quantityText
					+ "@@";
		}
		portfolioStore.setPortfolios(result);
		refreshQuotes();
	}

	/**
	 * Rebuilds the rows from the store and requests quotes for every symbol; with an empty store
	 * it only clears the list.
	 */
	private void refreshQuotes() {
		int size = portfolioStore.getCount();
		if (size <= 0) {
			items.clear();
			adapter.notifyDataSetChanged();
			return;
		}

		loadPortfolios();

		String code;
		String result = "";
		String ex;
		// Symbols are normalized the same way as in findStockIndex, so the returned quotes can be
		// matched: "ABC/WS" becomes "ABC", anything from a "~" after the first character is
		// dropped, "PR^A" becomes "PR-A" and "BRK/B" becomes "BRK.B".
		for (int i = 0; i < size; i++) {
			code = codes[i];
			ex = exchanges[i];
			int index = code.indexOf("/WS");
			if (index > 0) {
				code = code.substring(0, index);
			}

			index = code.indexOf("~");
			if (index > 0) {
				code = code.substring(0, index);
			}
			code = code.replace("^",
					"-");
			code = code.replace("/",
					".");
			// With USE_YAHOO_QUOTES, symbols are joined by "+", e.g. "IBM+BRK.B". Otherwise they
			// are joined as "exchange:symbol" pairs separated by commas.
			if (AppConstants.USE_YAHOO_QUOTES) {

				result += code;
				if (i < size - 1) {
					result = result + "+";
				}
			} else {
				result += ex
						+ ":"
						+ code;
				if (i < size - 1) {
					result = result + ",";
				}
			}
		}
		// Example: "NYSE:IBM" becomes "INDEXDJX:.DJI,NYSE:IBM"; this prefix is added only when
		// that entry is not already present.
		if (!AppConstants.USE_YAHOO_QUOTES
				&& result
						.indexOf("INDEXDJX:.DJI") < 0) {
			result = "INDEXDJX:.DJI,"
					+ result;
		}
		fetchQuotes(result);
	}

	/**
	 * Fills each row from the quote bundle. Example: cost 100, quantity 10 and last price 110 give
	 * buy value 1000.00, current value 1100.00, profit "+100.00" and change "+10.00%".
	 */
	private void applyQuotes(Bundle bundle) {
		int keyColumn = AppConstants.KEY_COLUMN;
		NumberFormat nf = NumberFormat.getInstance();

		nf.setMinimumFractionDigits(2);

		int index = 0;
		int size = items.size();
		Map<String, Object> itemMap = null;
		NumberFormat nfInt = new DecimalFormat("#,###,###,###,###");
		NumberFormat nf2 = new DecimalFormat("#,###,###,###,##0.00");
		// These formats use the device locale's symbols, unlike the US format used when writing
		// the store.
		NumberFormat percentFormat = NumberFormat.getInstance();
		percentFormat.setMaximumFractionDigits(2);
		percentFormat.setMinimumFractionDigits(2);
		for (int i = 0; i < size; i++) {
			try {
				index = findStockIndex(bundle, codes[i]);
				itemMap = items.get(i);

				itemMap.put("tvStockNumber", codes[i]);
				itemMap.put("tvStockName", names[i]);
				// 100 is the not-found result of findStockIndex; such a row is shown like a row
				// from resetRows.
				if (index == 100) {
					float valueBuy = costs[i] * quantities[i];
					itemMap.put("tvStockNumber", codes[i]);
					itemMap.put("tvStockPrice", "-");
					itemMap.put("tvStockChange", "e");
					itemMap.put("tvTotalBuyValue",
							nf2.format(valueBuy));
					itemMap.put("tvTotalCurrentValue",
							"-");
					itemMap.put("tvProfitChange", "e");
					itemMap.put("tvTotalProfit", "-");
					itemMap.put("tvBuyQty1",
							nfInt.format(quantities[i]));
					adapter.notifyDataSetChanged();
					dismissProgress();
					continue;
				}

				String priceKey = index
						+ "_"
						+ AppConstants.CHART_FIELD_LABELS[AppConstants.QUOTE_ROW_PRICE][keyColumn];
				String priceText = bundle.getString(priceKey);
				// A matched symbol with an empty price is also shown without quote data.
				if (priceText.equals("")) {
					float valueBuy = costs[i] * quantities[i];
					itemMap.put("tvStockNumber", codes[i]);
					itemMap.put("tvStockPrice", "-");
					itemMap.put("tvStockChange", "e");
					itemMap.put("tvTotalBuyValue",
							nf2.format(valueBuy));
					itemMap.put("tvTotalCurrentValue",
							"-");
					itemMap.put("tvProfitChange", "e");
					itemMap.put("tvTotalProfit", "-");
					itemMap.put("tvBuyQty1",
							nfInt.format(quantities[i]));
					adapter.notifyDataSetChanged();
					continue;
				}
				// Commas are removed only for the calculation; the price column shows the text as
				// received.
				priceText = priceText.replace(",", "");
				float lastValue = Float.parseFloat(priceText);

				itemMap.put(
						"tvStockPrice",
						bundle.getString(index
								+ "_"
								+ AppConstants.CHART_FIELD_LABELS[AppConstants.QUOTE_ROW_PRICE][keyColumn]));

				String changeKey = index
						+ "_"
						+ AppConstants.CHART_FIELD_LABELS[AppConstants.QUOTE_ROW_CHANGE][keyColumn];
				String changeValue = "e";
				// An empty change becomes "e", the same marker rows without quotes use.
				if (!bundle.getString(changeKey).equals("")) {
					changeValue = bundle.getString(changeKey);
				}
				itemMap.put("tvStockChange", changeValue);

				float currentValue = lastValue * quantities[i];

				float profitSum = currentValue
						- costs[i] * quantities[i];

				float valueBuy = costs[i] * quantities[i];

				itemMap.put("tvTotalBuyValue",
						nf2.format(valueBuy));
				itemMap.put("tvTotalCurrentValue",
						nf2.format(lastValue * quantities[i]));
				itemMap.put("tvBuyQty1",
						nfInt.format(quantities[i]));

				// Amounts are formatted as absolute values, so the sign is added by hand for each
				// case.
				if (profitSum > 0) {
					itemMap.put("tvTotalProfit", "+"
							+ nf2.format(Math.abs(profitSum)));
					itemMap.put(
							"tvProfitChange",
							"+"
									+ percentFormat.format(Math
											.abs(((profitSum * 100)) / valueBuy)) + "%");

				} else if (profitSum < 0) {
					itemMap.put("tvTotalProfit", "-"
							+ nf2.format(Math.abs(profitSum)));
					itemMap.put(
							"tvProfitChange",
							"-"
									+ percentFormat.format(Math
											.abs(((profitSum * 100)) / valueBuy)) + "%");

				} else {
					itemMap.put("tvTotalProfit",
							nf2.format(Math.abs(profitSum)));
					itemMap.put(
							"tvProfitChange",
							percentFormat.format(Math
									.abs(((profitSum * 100)) / valueBuy)) + "%");

				}

				adapter.notifyDataSetChanged();
				dismissProgress();

			} catch (Exception e) {
				dismissProgress();
				resetRows();
				Toast.makeText(getApplicationContext(),
						resString(R.string.str_stock_data_not_ready_correct),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	// returns the position of the symbol in the quote data, or 100 if it is missing
	private int findStockIndex(Bundle data, String code) {
		// 100 means not found; applyQuotes checks for exactly this value.
		int result = 100;
		// The bundle holds StockSize entries, with each field stored under the key "index_label".
		int size = data.getInt("StockSize");
		int keyColumn = AppConstants.KEY_COLUMN;
		String tickerName = code;
		int index = tickerName.indexOf("/WS");
		if (index > 0) {
			tickerName = tickerName.substring(0, index);
		}
		index = tickerName.indexOf("~");
		if (index > 0) {
			tickerName = tickerName.substring(0, index);
		}
		tickerName = tickerName.replace("^",
				"-");
		tickerName = tickerName.replace("/",
				".");

		String symbolKey;
		String tmpSymbol;
		for (int i = 0; i < size; i++) {
			symbolKey = i
					+ "_"
					+ AppConstants.CHART_FIELD_LABELS[AppConstants.QUOTE_ROW_SYMBOL][keyColumn];
			tmpSymbol = data.getString(symbolKey);
			// The comparison is exact and case-sensitive, against the symbol normalized above.
			if (tmpSymbol.equals(tickerName)) {
				result = i;
				break;
			}
		}
		return result;
	}

	public class QuoteHandler extends Handler {
		public QuoteHandler() {
			// Bound to the main looper, so applyQuotes and resetRows run on the UI thread even
			// though the fetch threads send the messages.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Any other code is ignored, and an open progress dialog stays open.
			switch (msg.what) {
			// quote data received
			case 1: {
				Bundle stockData = msg.getData();
				dismissProgress();
				applyQuotes(stockData);
			}
				break;
			// no usable quote data
			case 3:
			case 5:
			case 8: {
				dismissProgress();
				resetRows();
				break;
			}
			default:
				break;
			}
		}
	}

	public String resString(int id) {
		return this.getString(id);
	}

	/**
	 * Opens a checklist of the row symbols; checking a row adds its "position + symbol" key, and
	 * OK rewrites the store without those rows.
	 */
	protected void showDeleteDialog() {
		int size = items.size();
		boolean[] delCheckedItems = new boolean[size];
		stockCodes = new CharSequence[size];
		// Keys from an earlier opening are dropped, matching the checkboxes, which all start
		// unchecked.
		pendingDeletes.clear();
		String code;
		for (int i = 0; i < size; i++) {
			Map<String, Object> itemMap = items.get(i);

			code = (String) itemMap.get("tvStockNumber");
			stockCodes[i] = code;
		}

		DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				String itemCode = (String) items.get(which).get(
						"tvStockNumber");
				String key = which + itemCode;
				if (isChecked) {
					pendingDeletes.add(key);
				} else {
					// Each key includes its position, so removing it takes out only that row's
					// entry.
					pendingDeletes.remove(key);
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resString(R.string.str_select_deleted_stock))

		.setMultiChoiceItems(stockCodes, delCheckedItems,
				multiChoiceClickListener).setCancelable(false)

		.setPositiveButton(resString(R.string.str_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// OK rewrites the store even when nothing is checked.
						savePortfolios();
						dialog.dismiss();
					}
				})

		.setNegativeButton(resString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void onDeleteClicked() {
		showDeleteDialog();

	}

}
