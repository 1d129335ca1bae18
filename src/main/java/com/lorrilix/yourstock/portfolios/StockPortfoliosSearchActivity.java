package com.lorrilix.yourstock.portfolios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import adapter.StockListAdapter;
import app.stock.AppConstants;
import app.stock.StockPrefs;
import portfolio.PortfolioStore;

import com.lorrilix.largefontsingaporestock.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches stocks over the network and adds a chosen one to the portfolio. A purchase can only be
 * saved for a stock found by the last successful search.
 */
public class StockPortfoliosSearchActivity extends Activity implements View.OnClickListener
{
	private int themeMode;
	private StockPrefs settings;

	private EditText searchInput;
	private ListView resultList;

	private Button searchButton;
	private ResultHandler resultHandler;
	private ProgressDialog progressDialog;

	private List<Map<String,Object>> results;
	private StockListAdapter resultAdapter;
	private ArrayList<String> stockNumbers, stockNames, stockTypes;
	
	private EditText symbolInput, quantityInput, priceInput;
	private Button addButton;

	private String stockNumber, stockName, stockType;
	private PortfolioStore portfolioStore;
	
	/**
	 * Handles messages from the background thread.
	 */
	public class ResultHandler extends Handler{
		
		/**
		 * Bound to the main looper, so handleMessage runs on the UI thread and may touch views.
		 * Codes: 1 success, 5 network error, 8 unparseable response.
		 */
		public ResultHandler(){
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
			case 1:
				Bundle bundle = msg.getData();
				populateResults(bundle);
				break;
			case 5:
			case 8:
				showError(msg.what);
				break;
			}
		}
	}
	
	/**
	 * Loads stock names into the result list. A message is
	 * displayed if no stock names are found.
	 * 
	 * @param bundle The information of stocks to be loaded into the result list.
	 */
	private void populateResults(Bundle bundle){
		// Keys are "<index>_<label>" with index 0..StockSize-1 and no gaps, because
		// parseSearchResponse numbers only the items it keeps.
		int stockSize = bundle.getInt("StockSize");
		
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		// Cleared in place, not reassigned: the adapter holds this exact list object, so a new
		// list would never be shown.
		results.clear();
				
		Map<String,Object> map;
		String key;
		String stock_number,stock_name,stock_type;
		for (int i=0; i<stockSize; i++){
			map = new HashMap<String,Object>();
			key = i+"_";
			// Labels missing from a match were never put, so these can be null.
			stock_number = bundle.getString(key+AppConstants.SEARCH_FIELD_LABELS[AppConstants.INDEX_STOCK_NUMBER][AppConstants.KEY_COLUMN]);
			stock_name = bundle.getString(key+AppConstants.SEARCH_FIELD_LABELS[AppConstants.INDEX_STOCK_NAME][AppConstants.KEY_COLUMN]);
			stock_type = bundle.getString(key+AppConstants.SEARCH_FIELD_LABELS[AppConstants.INDEX_STOCK_TYPE][AppConstants.KEY_COLUMN]);

			map.put("stock_number", stock_number);
			map.put("stock_name", stock_name);
			map.put("stock_type", stock_type);
			results.add(map);
			
			stockNumbers.add(stock_number);
			stockNames.add(stock_name);
			stockTypes.add(stock_type);
		}

		if (resultAdapter != null) resultAdapter.notifyDataSetChanged();
		dismissProgress();
		if (stockSize == 0)
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_no_stock_found), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Binds views in the layout to private variables.
	 */
	private void bindViews()
	{
		searchInput = (EditText) findViewById(R.id.eTxtInput);
		symbolInput = (EditText) findViewById(R.id.mEditTextSymbol);
		quantityInput = (EditText) findViewById(R.id.etBuyQty);
		priceInput = (EditText) findViewById(R.id.etBuyPrice);
	}

	/**
	 * Prepares the list to display the information of stocks after retrieval.
	 */
	private void setupAdapter()
	{
		// This is the only list the adapter ever sees. Later updates must mutate it and call
		// notifyDataSetChanged.
		results = new ArrayList<Map<String,Object>>();
		// The three lists must already exist; onCreate creates them before calling this.
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();

		//create an adapter to populate with the data in the variable results
		String[] keys = new String[] {"stock_number", "stock_name", "stock_type"};
		int[] views = new int[] {R.id.stock_number, R.id.stock_name, R.id.stock_type};
		resultAdapter = new StockListAdapter(this, results, R.layout.stock_list_item_main_activity, keys, views, themeMode);
		resultList.setAdapter(resultAdapter);
	}

	/**
	 * Prepares the list to enable selecting a stock from the list to add to the portfolio.
	 */
	private void setupItemClickListener(){
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				int stockSize = stockNumbers.size();
				
				// Guards against a tap arriving while the lists are being cleared or refilled.
				if (position < 0 || position >= stockSize) return;
				String symbol = stockNumbers.get(position);
				String name = stockNames.get(position);
				symbolInput.setText(symbol);
				// Type and name are kept from the tapped row; resolveStockNumber replaces them with
				// those of the row that the symbol in the box matches at save time.
				stockType = stockTypes.get(position);
				stockName = name;
				stockNumber = symbol;
			}
		});
	}

	/**
	 * Shows a progress dialog.
	 * 
	 * @param message The message to be shown in the progress dialog.
	 */
	private void showProgress(String message){
		// One dialog is reused across searches; dismissProgress nulls it so the next call creates
		// a fresh one.
		if (progressDialog == null) progressDialog = ProgressDialog.show(this, null, message);
		else progressDialog.setMessage(message);
	}
	
	/**
	 * Validates the input and adds the selected stock to the portfolio.
	 */
	private void addStockItem(){
		//validate input
		String strQty = quantityInput.getText().toString().trim();
		String strCost = priceInput.getText().toString().trim();
		String symbol = symbolInput.getText().toString().trim();
		
		// Checks run in order quantity, price, symbol. The first failure shows its message and
		// nothing is saved.
		long quantity = parseUnits(strQty);
		if (quantity == -1){
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_enter_number_of_units_purchased), Toast.LENGTH_SHORT).show();
			return;
		}	
		if (quantity == -2){
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_enter_correct_number_of_units_purchased), Toast.LENGTH_SHORT).show();
			return;
		}
		if (quantity == 0){
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_number_of_units_purchased_is_zero), Toast.LENGTH_SHORT).show();
			return;
		}

		float cost = parsePrice(strCost);
		if (cost == -1){
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_enter_purchase_price_per_unit), Toast.LENGTH_SHORT).show();
			return;
		}
		if (cost == -2){
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_enter_correct_purchase_price_per_unit), Toast.LENGTH_SHORT).show();
			return;
		}	
		
		String stockNumberParsed = resolveStockNumber(symbol);
		if (stockNumberParsed == null || stockNumberParsed.equals("")){
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_enter_correct_symbol_of_stock), Toast.LENGTH_SHORT).show();
			return;
		}
		
			
		// The activity closes only after the record has been appended.
		savePurchase(stockNumberParsed, cost, quantity);
		closeActivity();
	}
	
	/**
	 * Saves the addition of the stock to the portfolio through the portfolio store.
	 * 
	 * @param number The stock code of the stock.
	 * @param price The price per unit.
	 * @param qty The number of units.
	 */
	private void savePurchase(String number, float price, long qty){

		// Records are appended to the stored string, never replaced. Each one is
		// "type;number;name;price;;qty@@" with an empty fifth field.
		String existing = portfolioStore.getPortfolios();
		
		// Uses the US locale whatever the device's, so 1234.5 becomes "1,234.50", which the
		// portfolio screen reads back.
		NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
		numFormat.setMaximumFractionDigits(2);
		numFormat.setMinimumFractionDigits(2);
		String records = existing + stockType + ";" + number + ";" +
												stockName + ";" +
												numFormat.format(price) + ";" + "" + ";" +
												String.valueOf(qty) + "@@";		
		
		portfolioStore.setPortfolios(records);
	}

	/**
	 * Resolves the stock code or stock name specified to a stock code.
	 * 
	 * @param number The stock code or stock name inputted by the user.
	 * @return The stock code corresponding to the stock name or the the user
	 * specified stock code.
	 */
	private String resolveStockNumber(String number){
		// Matches only rows of the current result list, with exact case-sensitive equality. A code
		// match wins over a name match. "" means not found; a matched row without a code gives null.
		int size = results.size();
		if (number != null && number.length() != 0){
			for (int i=0; i<size; i++)
				if (number.equals(results.get(i).get("stock_number"))) return selectRow(i);
			
			for (int i=0; i<size; i++)
			{
				Map<String,Object> map = results.get(i);
				if (number.equals(map.get("stock_name"))) return selectRow(i);
			}
		}
					
		return "";
	}

	/**
	 * Keeps the type and name of result row i for savePurchase.
	 *
	 * @return The stock code of the row.
	 */
	private String selectRow(int i){
		stockType = stockTypes.get(i);
		stockName = stockNames.get(i);
		return stockNumbers.get(i);
	}
	
	/**
	 * Parses the string as a float. The method returns -1
	 * if the string is empty and -2 if the string does not represent a float.
	 * 
	 * @param priceStr The string representing the price per unit to be purchased by the user.
	 */
	private float parsePrice(String priceStr){
		float price = 0f;
		
		try{
			// -1 means empty and -2 means unparseable. Callers treat these two values as errors.
			if (priceStr == null || priceStr.length() == 0) 
				price = -1;
			else price = Float.parseFloat(priceStr);
		}
		catch (Exception e){
			price = -2;
		}
		
		return price;
	}
	
	/**
	 * Parses the string as a long. The method returns -1
	 * if the string is empty and -2 if the string does not represent a integer or is negative.
	 * @param quantityStr The string representing the number of units to be purchased by the user.
	 */
	private long parseUnits(String quantityStr){
		long quantity = 0;
		
		try{
			if (quantityStr == null || quantityStr.length() == 0)
				quantity = -1;
			else{
				quantity = Integer.parseInt(quantityStr);
				// A negative number is reported as not an integer.
				if (quantity < 0) quantity = -2;
			}
		}
		catch (Exception e){
			quantity = -2;
		}
		
		return quantity;
	}
	
	/**
	 * Closes the activity.
	 */
	private void closeActivity(){
	    this.finish();
	}
	
	/**
	 * Dismisses the progress dialog if available.
	 */
	private void dismissProgress(){
		// Any exception from dismiss is ignored, and the field stays set if dismiss throws.
		try{
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch (Exception e){
		}
	}
	
	/**
	 * Parses the returned search string and store the values in a bundle.
	 * 
	 * @param output The returned search string to be parsed.
	 * @param bundle The bundle that receives the parsed stock values.
	 * @return Returns 1 if successful, returns 8 if the response cannot be parsed.
	 */
	public int parseSearchResponse(String output, Bundle bundle){
		int returnValue = -1;
		int stockSize = 0;
		String key = "";
        JSONObject item = null;
		
		try {
			JSONObject o = new JSONObject(output);
			// A missing "matches" key or a non-array value throws and leads to code 8.
			JSONArray matches = (JSONArray) o.get("matches");
			

			if( matches != null){
		        int fieldNum = AppConstants.SEARCH_FIELD_LABELS.length;
		        int totalItems = matches.length();
		        String index = "";
				for(int i=0; i < totalItems; i++){
					// The index is the count of accepted items, not i. With three matches where
					// the second is rejected, the rest are stored as 0_ and 1_ and StockSize is 2.
					index = String.valueOf(stockSize);
					item = (JSONObject) matches.get(i);
					
					// Items without a stock type field are skipped.
					if( item.has(AppConstants.SEARCH_FIELD_LABELS[AppConstants.INDEX_STOCK_TYPE][AppConstants.KEY_COLUMN]) ){
						if(AppConstants.SEARCH_ALL_TYPES){
							for(int field=0; field < fieldNum; field++){
								key = AppConstants.SEARCH_FIELD_LABELS[field][AppConstants.KEY_COLUMN];	
							
								if( item.has(key) )
									bundle.putString(index + "_" + key, item.getString(key) );
							}
							
							stockSize++;
						}else{
							// Without SEARCH_ALL_TYPES, only items whose type equals an EXCHANGE_NAMES
							// entry are kept.
							if( this.isValidStockType( item.getString(AppConstants.SEARCH_FIELD_LABELS[AppConstants.INDEX_STOCK_TYPE][AppConstants.KEY_COLUMN] ) ) ){
								for(int field=0; field < fieldNum; field++){
									key = AppConstants.SEARCH_FIELD_LABELS[field][AppConstants.KEY_COLUMN];	
								
									if( item.has(key) )
										bundle.putString(index + "_" + key, item.getString(key) );
								}
								
								stockSize++;
							}
						}
					}
				}
				
				bundle.putInt("StockSize", stockSize);	
			}
			
			returnValue = 1;

		}
		catch (Exception e){
			// Keys put before the failure may remain in the bundle. The code-8 path never reads
			// them.
			bundle.putInt("StockSize", 0);
			returnValue = 8;
		}
		
		return returnValue;
	}
	
	/**
	 * Verifies that the string matches the name of an exchange listed in AppConstants.
	 * 
	 * @return Returns true if the string matches the name of an exchange listed in
	 * AppConstants and returns false if it does not.
	 */
	public boolean isValidStockType(String stockType){
		boolean returnValue = false;
		int size = AppConstants.EXCHANGE_NAMES.length;
		for(int i=0; i<size; i++)
			if (AppConstants.EXCHANGE_NAMES[i].equals(stockType))
			{
				returnValue = true;
				break;
			}
		return returnValue;
	}
	
	/**
	 * Handles clicks to the 'go' button for searching and the button for adding the stocks to the portfolio.
	 * @param view The button pressed by the user.
	 */
	@Override
	public void onClick(View view){
		if (view.getId() == R.id.btnSearchStock)
		{
			String input = searchInput.getText().toString().trim();
			// Requires at least two characters after trimming.
			if (input.length() <= 1){
				Toast.makeText(getApplicationContext(), getStringById(R.string.str_preferred_characters),Toast.LENGTH_SHORT).show();
				return;
			}
			
			showProgress(getStringById(R.string.str_us_stock_searching));			
			
			// The query is URL-encoded and appended after the resource prefix.
			input = getStringById(R.string.str_google_stock_search_head) + "&q=" + Uri.encode(input);

			SearchStockTask searchTask = new SearchStockTask();
			searchTask.execute(input);

		}
		else if (view.getId() == R.id.btnAddStockItem)
		{
			addStockItem();
		}
	}
	
	private class SearchStockTask extends AsyncTask<String,Void,String>{

		/**
		 * Searches for the stocks in the background thread.
		 */
		@Override
		protected String doInBackground(String... urls) {
			String target = urls[0].replace(" ", "%20");
			StringBuilder builder = new StringBuilder();
			
			// Stays 5 only if an IOException occurs; otherwise it is whatever parseSearchResponse
			// returns (1 or 8).
			int statusCode = 5;
			
			Bundle bundle = new Bundle();
			
			try{
				URL url = new URL(target);
				URLConnection connection = url.openConnection();

				// Each timeout is 30 s.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				try{
					String inputLine;
					// Lines are joined with no separator.
					while ((inputLine = bufReader.readLine()) != null)
						builder.append(inputLine);
				}
				finally{
					bufReader.close();
				}
				String output = builder.toString();
				
				statusCode = parseSearchResponse(output, bundle);
				
			}catch(IOException e){
				statusCode = 5;
			}
			
			Message msg = new Message();
			msg.what = statusCode;
			msg.setData(bundle);
			// The result goes through the handler rather than onPostExecute, so the returned
			// string is not used.
			resultHandler.sendMessage(msg);
				
			return "";
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		settings = new StockPrefs(this);

		themeMode = settings.getStockDisplayMode();
		if (themeMode == AppConstants.LIGHT_THEME)
			setContentView(R.layout.activity_portfolios_search_stock);
		else
			setContentView(R.layout.activity_portfolios_search_stock_black);

		portfolioStore = new PortfolioStore(this);

		resultList = findViewById(R.id.stockList);

		// The three lists must exist before setupAdapter, which clears them.
		stockNumbers = new ArrayList<String>();

		stockNames = new ArrayList<String>();
		
		stockTypes = new ArrayList<String>();
		
		resultHandler = new ResultHandler();
		
		searchButton = findViewById(R.id.btnSearchStock);
		searchButton.setOnClickListener(this);
		
		bindViews();
		setupAdapter();
		setupItemClickListener();
				
		addButton = findViewById(R.id.btnAddStockItem);
		addButton.setOnClickListener(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		dismissProgress();
		if (results != null) results.clear();

		if (stockNumbers != null) stockNumbers.clear();

		if (stockNames != null) stockNames.clear();

		if (stockTypes != null) stockTypes.clear();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Retrieves a string using the resource ID.
	 * 
	 * @param id The ID of the string to be retrieved.
	 * @return The string identified by the input ID.
	 */
	public String getStringById(int id){
		return getString(id);
	}
	
	/**
	 * Shows an error message corresponding to the error code.
	 * @param resultCode The error code to be used to determine which error message to be shown.
	 */
	public void showError(int resultCode){
		dismissProgress();
		
		// Stale results are dropped so taps and resolveStockNumber cannot use an earlier search
		// after a failure.
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		results.clear();
		
		if (resultCode == 5)
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_network_connection_error), Toast.LENGTH_SHORT).show();
		else if (resultCode == 8)
			Toast.makeText(getApplicationContext(), getStringById(R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
	
		if (resultAdapter != null) resultAdapter.notifyDataSetChanged();
	}

}
