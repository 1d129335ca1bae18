package com.lorrilix.yourstock.portfolios;

import android.os.Bundle;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stock.AppConstants;

public class StockFeedThread extends Thread{
	private StockPortfoliosActivity.QuoteHandler handler;
	private String url;

	public StockFeedThread(StockPortfoliosActivity.QuoteHandler handler, String url){
		this.handler = handler;
		this.url = url;
	}
	
	/**
	 * Parses the string as the lastest stock price.
	 * @param message The string containing the last stock price information.
	 * @param bundle The bundle that receives the stock price information.
	 * @return Returns 4 if no errors occured, returns 8 if the response cannot be parsed.
	 */
	private int parseMessages(String message, Bundle bundle){
		// Returns 4 on success; run turns any non-8 result into 1.
		int returnValue = -1;
		
		try{
			JSONObject o = new JSONObject(message);

			JSONArray msgArray = (JSONArray) o.get("msgArray");
			
			if( msgArray != null ){
				
				int fieldNum = AppConstants.CHART_FIELD_LABELS.length;
				int totalItems = msgArray.length();
				
				JSONObject item = null;
				String key = "";
				String index = "";
				int field = 0;
				
				// Unlike the search parser, every item is kept, so StockSize equals the array
				// length.
				bundle.putInt("StockSize", totalItems);
				for(int i=0; i<totalItems; i++){
					item = (JSONObject) msgArray.get(i);
					index = String.valueOf(i);
					
					for(field=0; field < fieldNum; field++){
						key = AppConstants.CHART_FIELD_LABELS[field][AppConstants.KEY_COLUMN];	
						
						// missing fields are stored as "-"
						if( item.has(key) )
							bundle.putString(index + "_" + key, item.getString(key) );
						else
							bundle.putString(index + "_" + key, "-" );
					}
					
				}
			}	
			returnValue = 4;
			
		}
		catch (Exception e){
			returnValue = 8;
		}
		
		return returnValue;
	}
	
	/**
	 * Pulls the stock price information in the background thread
	 * after the latest stock price has been requested.
	 */
	@Override
	public void run(){
		int attempts = 0;
		int nResult = -1;
		
		String feed = "";
		
		URLConnection urlc;
		DataInputStream reader;
		
		Message msg = new Message();
		Bundle bundle = new Bundle();
		
		// Timeouts grow by 1 s per counted attempt: 4000, 5000, then 6000 ms.
		while(attempts <= 2){
			try{
				URL url = new URL(this.url);
				urlc = url.openConnection();
				attempts++;
				int timeOut = 3000 + attempts*1000;
				urlc.setConnectTimeout(timeOut);
				urlc.setReadTimeout(timeOut);
				
				reader = new DataInputStream(urlc.getInputStream());
				StringBuffer stringBuffer = new StringBuffer();
				String line;
				try{
					// Lines are joined with no separator.
					while ((line = reader.readLine()) != null)
						stringBuffer.append(line);
				}
				finally{
					reader.close();
				}
				feed = stringBuffer.toString();
													
				// 6 only marks a completed read; it is never sent.
				nResult = 6;
				break;
			}
			catch (IOException e){}			
		}
		
		if (nResult == 6){
			//convert to json format
			String jsonFeed = "{" + feed.replace("// ", "\"msgArray\":") + "}";
			int parseResult = parseMessages(jsonFeed, bundle);
			
			if (parseResult != 8)
			{
				parseResult = 1;
				msg.what = parseResult;
				msg.setData(bundle);
			} else
			{
				// On parse failure the bundle is not attached.
				msg.what = 8;
			}
			
		}
		else{
			msg.what = 5;
		}
		
		handler.sendMessage(msg);
	}
}
