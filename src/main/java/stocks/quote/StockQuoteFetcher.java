/*
 * Downloads a stock quote reply from a URL on its own thread, parses it into a Bundle of flat
 * string entries and posts one Message to the given Handler. run() reads the whole body, then
 * picks one of four parsers from queryType, the USE_YAHOO_QUOTES flag and mode; each parser writes
 * keys shaped "<row>_<label>" and returns 4 on success or 8 on any exception. run() maps that
 * outcome to msg.what and attaches the Bundle only on success. Starting it with start() keeps the
 * network read off the caller's thread.
 */
package stocks.quote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stock.AppConstants;

public class StockQuoteFetcher extends Thread {

    /**
     * Receives the single result message; sendMessage queues it for the thread that owns the
     * Handler's looper.
     */
    private Handler handler;
    private String url;
    private int mode;
    /**
     * Copied into the result Bundle as "QueryType"; any value other than QUOTE_QUERY_TYPE skips
     * parsing entirely and produces msg.what 3 with no Bundle attached.
     */
    private int queryType;

    public StockQuoteFetcher(Handler handler, String url, int mode, int queryType) {
        this.handler = handler;
        this.url = url;
        this.mode = mode;
        this.queryType = queryType;
    }

    /**
     * Reads the "msgArray" array and, for each row j and each label row of QUOTE_FIELD_LABELS,
     * stores the field's string under "j_label", or "-" when the row lacks that field. Example:
     * two rows and three labels a, b, c give StockSize 2 and six entries, "0_a" through "1_c".
     */
    private int parseMsgArraySingle(String jsonResponse, Bundle data) {
        int ret;
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // org.json's get throws when the key is absent, and the cast throws when the value is
            // not an array; both land in the catch and give 8.
            JSONArray jsonArray = (JSONArray)jsonObject.get("msgArray");
            if(jsonArray != null) {
                final int cols = AppConstants.QUOTE_FIELD_LABELS.length;

                int rows = jsonArray.length();
                // StockSize is written before any row, so a failure in a later row leaves it and
                // the earlier entries in the Bundle even though 8 is returned; run() then does not
                // attach the Bundle.
                data.putInt("StockSize", rows);
                for(int j  = 0; j < rows; j ++) {
                    // Each element must be a JSON object; any other type fails the cast, which is
                    // caught.
                    JSONObject object = (JSONObject) jsonArray.get(j);
                    for (int k = 0; k < cols; k++) {
                        // Column 0 of each label row is used both as the JSON field name and as
                        // the Bundle key suffix.
                        String label = AppConstants.QUOTE_FIELD_LABELS[k][0];
                        if(object.has(label)) {
                            String value = object.getString(label);
                            data.putString(j+"_"+label, value);
                        } else {
                            data.putString(j+"_"+label, "-");
                        }
                    }
                }
            }
            // Also reached for an empty array, which gives StockSize 0, no row entries, and still
            // counts as success.
            ret = 4;
        } catch(Exception e) {
            ret = 8;
        }
        return ret;
    }

    /**
     * Same as parseMsgArraySingle, but keyed by CHART_FIELD_LABELS.
     */
    private int parseMsgArrayList(String jsonResponse, Bundle data) {
        int ret;
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONArray jsonArray = (JSONArray)jsonObject.get("msgArray");
            if(jsonArray != null) {
                // CHART_FIELD_LABELS is the same table parseQuoteList indexes, so both list-mode
                // paths name their row keys from it.
                final int cols = AppConstants.CHART_FIELD_LABELS.length;

                int rows = jsonArray.length();
                data.putInt("StockSize", rows);
                for(int j  = 0; j < rows; j ++) {
                    JSONObject object = (JSONObject) jsonArray.get(j);
                    for (int k = 0; k < cols; k++) {
                        String label = AppConstants.CHART_FIELD_LABELS[k][0];
                        if(object.has(label)) {
                            String value = object.getString(label);
                            data.putString(j+"_"+label, value);
                        } else {
                            data.putString(j+"_"+label, "-");
                        }
                    }
                }
            }
            ret = 4;
        } catch(Exception e) {
            ret = 8;
		}
        return ret;
    }

    /**
     * Walks quoteResponse.result and writes one row per stock under "j_label" keys taken from
     * CHART_FIELD_LABELS at the QUOTE_ROW_* indexes. Each field is a nested object whose "fmt"
     * text is used; a field present as a bare value rather than an object fails the cast and turns
     * the whole call into 8.
     */
    private int parseQuoteList(String jsonResponse, Bundle data) {
        int rows;
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONObject quoteResponse = (JSONObject)jsonObject.get("quoteResponse");
            JSONArray result = (JSONArray)quoteResponse.get("result");
            // rows starts as the array length and is shortened only by the symbol check below.
            rows = result.length();
            for(int j  = 0; j < rows; j ++) {
                JSONObject stock = (JSONObject) result.get(j);
                String symbol = "";
                String price = "";
                String change = "";
                String changePercent = "";
                // price, change, changePercent and dataTime default to "" while the other four
                // default to "N/A"; the N/A checks below turn both into "", so every absent field
                // is stored empty.
                String dataTime = "";
                String openPrice = "";
                String tradeVol = "";
                String highPrice = "";
                String lowPrice = "";
                if (stock.has("symbol")) {
                    symbol = stock.getString("symbol");
                } else {
                    // A stock without a symbol ends the loop, so later entries are not written and
                    // StockSize counts only the rows before it.
                    rows = j;
                    break;
                }
                if (stock.has("regularMarketPrice")) {
                    JSONObject marketPrice = (JSONObject)stock.get("regularMarketPrice");
                    price = marketPrice.getString("fmt");
                }
                if (stock.has("regularMarketChange")) {
                    JSONObject marketChange = (JSONObject)stock.get("regularMarketChange");
                    change = marketChange.getString("fmt");
                }
                if (stock.has("regularMarketChangePercent")) {
                    JSONObject marketChangePercent = (JSONObject)stock.get("regularMarketChangePercent");
                    // Strips every "%", so "1.23%" is stored as "1.23".
                    changePercent = marketChangePercent.getString("fmt").replace("%", "");
                }
                if (stock.has("regularMarketTime")) {
                    JSONObject marketTime = (JSONObject)stock.get("regularMarketTime");
                    dataTime = marketTime.getString("fmt");
                }
                if (stock.has("regularMarketOpen")) {
                    JSONObject marketOpen = (JSONObject)stock.get("regularMarketOpen");
                    openPrice = marketOpen.getString("fmt");
                } else {
                    openPrice = "N/A";
                }
                if (stock.has("regularMarketVolume")) {
                    JSONObject marketVolume = (JSONObject)stock.get("regularMarketVolume");
                    // Volume reads "longFmt" rather than "fmt", unlike the other fields.
                    tradeVol = marketVolume.getString("longFmt");
                } else {
                    tradeVol = "N/A";
                }
                if (stock.has("regularMarketDayHigh")) {
                    JSONObject marketHigh = (JSONObject)stock.get("regularMarketDayHigh");
                    highPrice = marketHigh.getString("fmt");
                } else {
                    highPrice = "N/A";
                }
                if (stock.has("regularMarketDayLow")) {
                    JSONObject marketLow = (JSONObject)stock.get("regularMarketDayLow");
                    lowPrice = marketLow.getString("fmt");
                } else {
                    lowPrice = "N/A";
                }

                // Marks non-negative changes with a plus sign: "0.57" becomes "+0.57", while
                // "-0.40", "0.00" and one-character or empty values are left as they are.
                if(change.length() > 1 && !change.startsWith("-") && !"0.00".equals(change)) {
                    change = "+" + change;
                }

                String[][] labels = AppConstants.CHART_FIELD_LABELS;
                data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_SYMBOL][0], symbol);
                // The type column has no source in this reply and is always "-".
                data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_TYPE][0], "-");
                // A "fmt" value that is literally "N/A" is written as empty, the same as an absent
                // field.
                if("N/A".equals(price)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_PRICE][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_PRICE][0], price);
                }

                if("N/A".equals(change)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_CHANGE][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_CHANGE][0], change);
                }
                if("N/A".equals(changePercent)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_CHANGE_PERCENT][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_CHANGE_PERCENT][0], changePercent);
                }
                if("N/A".equals(dataTime)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_TIME][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_TIME][0], dataTime);
                }
                if("N/A".equals(tradeVol)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_VOLUME][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_VOLUME][0], tradeVol);
                }
                if("N/A".equals(openPrice)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_OPEN][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_OPEN][0], openPrice);
                }
                if("N/A".equals(highPrice)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_HIGH][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_HIGH][0], highPrice);
                }
                if("N/A".equals(lowPrice)) {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_LOW][0], "");
                } else {
                    data.putString(""+j+"_"+labels[AppConstants.QUOTE_ROW_LOW][0], lowPrice);
                }
            }
        } catch (Exception e) {
            // Returning here skips StockSize, though rows written before the failure stay in the
            // Bundle; run() does not attach it on 8.
            return 8;
        }
        // Example: three results where index 1 has no symbol leave rows at 1, so only the "0_"
        // keys exist and StockSize is 1.
        data.putInt("StockSize", rows);
        return 4;
    }

    /**
     * Reads only the first element of quoteResponse.result and writes it under "1_"-prefixed keys
     * from SUMMARY_FIELD_LABELS, with no StockSize entry. Besides the fields the list parser
     * reads, it adds the 52-week high and low, trailing EPS and PE, market cap and beta.
     */
    private int parseSingleQuote(String jsonResponse, Bundle data) {
        // Starts as 8, so a first result without a symbol returns 8 with nothing written.
        int ret = 8;
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONObject quoteResponse = (JSONObject)jsonObject.get("quoteResponse");
            JSONArray result = (JSONArray)quoteResponse.get("result");
            // An empty result array makes get(0) throw, which the catch turns into 8.
            JSONObject stock = (JSONObject) result.get(0);
            if (stock != null && stock.has("symbol")) {
                String symbol = stock.getString("symbol");
                String price = "N/A";
                String change = "N/A";
                String changePercent = "N/A";
                String dataTime = "N/A";
                String openPrice = "N/A";
                String tradeVol = "N/A";
                String highPrice = "N/A";
                String lowPrice = "N/A";
                String yearHigh = "N/A";
                String yearLow = "N/A";
                String yearEPS = "N/A";
                String yearPE = "N/A";
                String marketCap = "N/A";
                // Every field here defaults to "N/A", and the N/A checks below store such a field
                // as "".
                String beta = "N/A";

				if (stock.has("regularMarketPrice")) {
					JSONObject marketPrice = (JSONObject) stock.get("regularMarketPrice");
					price = marketPrice.getString("fmt");
				}
				if (stock.has("regularMarketChange")) {
					JSONObject marketChange = (JSONObject) stock.get("regularMarketChange");
					change = marketChange.getString("fmt");
				}
				if (stock.has("regularMarketChangePercent")) {
					JSONObject marketChangePercent = (JSONObject) stock.get("regularMarketChangePercent");
					changePercent = marketChangePercent.getString("fmt").replace("%", "");
				}
				if (stock.has("regularMarketTime")) {
					JSONObject marketTime = (JSONObject) stock.get("regularMarketTime");
					dataTime = marketTime.getString("fmt");
				}
                if (stock.has("regularMarketOpen")) {
                    JSONObject marketOpen = (JSONObject)stock.get("regularMarketOpen");
                    openPrice = marketOpen.getString("fmt");
                }
                if (stock.has("regularMarketVolume")) {
                    JSONObject marketVolume = (JSONObject)stock.get("regularMarketVolume");
                    tradeVol = marketVolume.getString("longFmt");
                }
                if (stock.has("regularMarketDayHigh")) {
                    JSONObject marketHigh = (JSONObject) stock.get("regularMarketDayHigh");
                    highPrice = marketHigh.getString("fmt");
                }
                if (stock.has("regularMarketDayLow")) {
                    JSONObject marketLow = (JSONObject)stock.get("regularMarketDayLow");
                    lowPrice = marketLow.getString("fmt");
                }
				if (stock.has("fiftyTwoWeekHigh")) {
					JSONObject weekHigh = (JSONObject) stock.get("fiftyTwoWeekHigh");
					yearHigh = weekHigh.getString("fmt");
				}
				if (stock.has("fiftyTwoWeekLow")) {
					JSONObject weekLow = (JSONObject) stock.get("fiftyTwoWeekLow");
					yearLow = weekLow.getString("fmt");
				}
				if (stock.has("epsTrailingTwelveMonths")) {
					JSONObject eps = (JSONObject) stock.get("epsTrailingTwelveMonths");
					yearEPS = eps.getString("fmt");
				}
				if (stock.has("trailingPE")) {
					JSONObject pe = (JSONObject) stock.get("trailingPE");
					yearPE = pe.getString("fmt");
				}
				if (stock.has("marketCap")) {
					JSONObject cap = (JSONObject) stock.get("marketCap");
					marketCap = cap.getString("fmt");
				}
                if (stock.has("beta")) {
                    JSONObject betaObj = (JSONObject)stock.get("beta");
                    beta = betaObj.getString("fmt");
                }

                if(change.length() > 1 && !change.startsWith("-") && !"0.00".equals(change)) {
                    change = "+" + change;
                }

                String[][] labels = AppConstants.SUMMARY_FIELD_LABELS;
                // Row index is fixed at 1 here, not 0, so readers of single-quote results look up
                // "1_<label>".
                data.putString("1_"+labels[AppConstants.SUMMARY_ROW_SYMBOL][0], symbol);
                if("N/A".equals(price)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_PRICE][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_PRICE][0], price);
                }

                if("N/A".equals(change)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_CHANGE][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_CHANGE][0], change);
                }
                if("N/A".equals(changePercent)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_CHANGE_PERCENT][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_CHANGE_PERCENT][0], changePercent);
                }
                if("N/A".equals(tradeVol)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_VOLUME][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_VOLUME][0], tradeVol);
                }
                if("N/A".equals(openPrice)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_OPEN][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_OPEN][0], openPrice);
                }
                if("N/A".equals(highPrice)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_HIGH][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_HIGH][0], highPrice);
                }
                if("N/A".equals(lowPrice)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_LOW][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_LOW][0], lowPrice);
                }
                if("N/A".equals(yearHigh)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_YEAR_HIGH][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_YEAR_HIGH][0], yearHigh);
                }
                if("N/A".equals(yearLow)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_YEAR_LOW][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_YEAR_LOW][0], yearLow);
                }
                if("N/A".equals(yearPE)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_PE][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_PE][0], yearPE);
                }
                if("N/A".equals(yearEPS)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_EPS][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_EPS][0], yearEPS);
                }
                if("N/A".equals(dataTime)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_TIME][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_TIME][0], dataTime);
                }
                if("N/A".equals(marketCap)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_MARKET_CAP][0], "");
                } else {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_MARKET_CAP][0], marketCap);
                }
                if("N/A".equals(beta)) {
                    data.putString("1_"+labels[AppConstants.SUMMARY_ROW_BETA][0], "");
                } else {
                    data.putString("1_" + labels[AppConstants.SUMMARY_ROW_BETA][0], beta);
                }
                // Set only after every key is written; an exception midway leaves the earlier keys
                // in the Bundle but returns 8.
                ret = 4;
			}
        } catch (Exception e) {
            ret = 8;
        }
        return ret;
    }

    /**
     * Downloads the body, parses it only if the download finished, and sends one Message whose
     * what is 5 for a failed download, 3 for a query type other than QUOTE_QUERY_TYPE, 8 for a
     * parse failure, or 1 with the Bundle attached on success.
     */
    @Override
    public void run() {
        Message msg = new Message();
        Bundle data = new Bundle();
        String jsonResponse = "";
        // Stays 5 only if the download throws; a completed read moves it to 6, the only value that
        // reaches the parsers.
        int ret = 5;

        try {
            URL url = new URL(this.url);
            URLConnection uc = url.openConnection();
            // Both timeouts are 30000 ms; a connect or read that stalls longer throws and leaves
            // ret at 5.
            uc.setConnectTimeout(30000);
            uc.setReadTimeout(30000);
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                // readLine drops line terminators, so lines are joined with no separator:
                // "{\"a\":" followed by "1}" becomes "{\"a\":1}".
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                // Closing in finally releases the stream even when a read fails; the exception
                // still reaches the outer catch.
                rd.close();
            }
            jsonResponse = sb.toString();
            ret = 6;
		} catch (Exception ex) {
            jsonResponse = "";
        }

        msg = new Message();
        if(ret == 6) {
            data.putInt("QueryType", queryType);
            if(queryType == AppConstants.QUOTE_QUERY_TYPE) {
                // USE_YAHOO_QUOTES selects the quoteResponse parsers. Otherwise the reply is treated as
                // a "// "-prefixed array.
                if(AppConstants.USE_YAHOO_QUOTES) {
                    // QUOTE_LIST_MODE selects the multi-row parser, and any other mode selects the
                    // single-quote one.
                    if (mode == AppConstants.QUOTE_LIST_MODE) {
                        ret = parseQuoteList(jsonResponse, data);
                    } else {
                        ret = parseSingleQuote(jsonResponse, data);
                    }
                } else {
                    // Wrap the raw response into a JSON object keyed by "msgArray"
                    StringBuilder sb = new StringBuilder();
                    // String.replace rewrites every "// " in the body, not just the first.
                    // Example: "// [{...}]" becomes "{\"msgArray\":[{...}]}" once the braces are
                    // added.
                    String line = jsonResponse.replace("// ", "\"msgArray\":");
                    sb.append("{").append(line).append("}");
                    jsonResponse = sb.toString();

                    if(mode == AppConstants.QUOTE_LIST_MODE) {
                        ret = parseMsgArrayList(jsonResponse, data);
                    } else {
                        ret = parseMsgArraySingle(jsonResponse, data);
                    }
                }
            } else {
                ret = 3;
            }
            // The parsers return only 4 or 8, so the final else runs for 4 and is the only branch
            // that attaches the Bundle; 3 and 8 are sent without data.
            if(ret == 3) {
                msg.what = 3;
            } else if (ret == 8) {
                msg.what = 8;
            } else {
                msg.what = 1;
                msg.setData(data);
            }
        } else {
            // Download failure: msg.what is 5 and no Bundle is attached.
            msg.what = ret;
        }

        // Called on this worker thread; the Handler delivers the Message on its own looper's
        // thread.
        handler.sendMessage(msg);
    }
}
