/*
 * Wraps the private "StockInfo" SharedPreferences file with typed getters and setters for the
 * watch list, an index string, rating-prompt launch counting, exchange-rate settings and cached
 * data, and display and chart modes. The watch list is one string of entries, each ending in "@@",
 * with ";"-separated fields where field 1 is the symbol. Every list read and write uses the single
 * key "Stock_1", whatever tag is passed. Setters use apply(), so a value is visible to later reads
 * at once while the disk write happens in the background.
 */
package app.stock;

import android.content.Context;
import android.content.SharedPreferences;

public class StockPrefs {
    private Context context;

    SharedPreferences prefs;

    public StockPrefs(Context context){
        this.context = context;
        this.prefs = context.getSharedPreferences("StockInfo", Context.MODE_PRIVATE);
    }

    /**
     * tag is not used. This always counts the list stored under "Stock_1", and the default
     * list gives 4.
     */
    public int countStocks(String tag){
        String pref = getStockList("1");
        int i = 0, length = pref.length();
        while (i < length) {
            // Same counting loop as countEntries.
            int index = pref.indexOf("@@");
            if(index < 0) {
                break;
            }
            i++;
            pref = pref.substring(index+1);
        }
        return i;
    }

    // counts the "@@" separators in the given entry list
    public int countEntries(String entries){
        // Each pass finds the first "@@" and drops the text up to and including its first "@",
        // counting one separator per pass. For "a@@b@@": index 1, keep "@b@@"; index 2, keep "@";
        // stop, giving 2. Empty input gives 0, and a last entry without "@@" is not counted.
        int i = 0, length = entries.length();
        while (i < length) {
            int index = entries.indexOf("@@");
            if(index < 0) {
                break;
            }
            i++;
            entries = entries.substring(index+1);
        }
        return i;
    }

    /**
     * getStockIndex already swaps in defIndex whenever the counts differ, so this always equals
     * countEntries(defIndex).
     */
    public int countStockIndexEntries(String defIndex){
        String pref = getStockIndex(defIndex);
        return countEntries(pref);
    }

    /**
     * The tag is ignored. The default holds four entries of the form exchange;symbol;name;-;-,
     * each ending in "@@", and is returned until setStock stores a list.
     */
    public String getStockList(String tag) {
        String defEntries = "SES;Z74.SI;Singapore Telecommunications Limited;-;-@@SES;C6L.SI;Singapore Airlines Limited;-;-@@SES;U11.SI;United Overseas Bank Limited;-;-@@SES;D05.SI;DBS Group Holdings Ltd;-;-@@";
        String key = "Stock_" + "1";
        return prefs.getString(key, defEntries);
    }

    public void setStock(String tag, String entries) {
        // The tag is overwritten with the key "Stock_1", under which entries is stored.
        tag = "Stock_" + "1";
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString(tag, entries);
        editPrefs.apply();
    }

    /**
     * A stored index whose "@@" count differs from defIndex's is replaced by defIndex. For
     * example, a stored 3-entry index against a 4-entry default returns the default. The
     * replacement is not written back to storage.
     */
    public String getStockIndex(String defIndex) {
        String prefIndex = prefs.getString("StockIndicex3", defIndex);
        if(countEntries(prefIndex)!=countEntries(defIndex)){
            prefIndex = defIndex;
        }
        return prefIndex;
    }

    public void setStockIndex(String stockIndex) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("StockIndicex3", stockIndex);
        editPrefs.apply();
    }

    public boolean getNbRate() {
        return prefs.getBoolean("NbRate", false);
    }

    public void setNbRate(boolean rateState) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putBoolean("NbRate", rateState);
        editPrefs.apply();
    }

    public long getMaxLaunchCount() {
        // The default is 10 until resetLaunchCount stores 15.
        return prefs.getLong("MaxLaunchCount", 10);
    }

    /**
     * Restarts counting at 0 with a threshold of 15, so the 15th shouldPromptRate call after this
     * returns true.
     */
    public void resetLaunchCount() {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putLong("NbLaunchCount", 0);
        editPrefs.putLong("MaxLaunchCount", 15);
        editPrefs.apply();
    }

    /**
     * Each call records one launch. With the default threshold of 10 and a stored count of 9, the
     * count becomes 10 and the call returns true. Every later call also returns true until
     * resetLaunchCount or setNbRate(true). Once NbRate is true, nothing is counted.
     */
    public boolean shouldPromptRate() {
        // check if user has disabled the launch count control
        if (getNbRate()) return false;
        // increment the launch count
        long nbLaunchCount = prefs.getLong("NbLaunchCount", 0) + 1;
        // do we need to display it?
        long maxLaunchCount=getMaxLaunchCount();
        boolean bRet = (nbLaunchCount >= maxLaunchCount);
        // update the count for next time
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putLong("NbLaunchCount", nbLaunchCount);
        editPrefs.apply();
        return bRet;
    }

    public int getDefaultMode(){
        return AppConstants.DEFAULT_MODE;
    }

    /**
     * Splits on ","; a stored empty string yields a one-element array holding "".
     */
    public String[] getErItems() {
        String item = prefs.getString("ErItems", "SGD,USD,EUR,GBP,CNY,HKD,JPY,KRW,MYR,AUD,BRL,CAD,CHF,NZD,RUB,THB,TWD");
        return item.split(",");
    }

    public String getErCurrency() {
        return prefs.getString("ErCurrency", "SGD");
    }

    public void setErCurrency(String erCurrency) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("ErCurrency", erCurrency);
        editPrefs.apply();
    }

    public String getErErData() {
        return prefs.getString("ErErData", "");
    }

    public void setErErData(String erData) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("ErErData", erData);
        editPrefs.apply();
    }

    public String getErDateTime() {
        return prefs.getString("ErDateTime", "");
    }

    public void setErDateTime(String dateTime) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("ErDateTime", dateTime);
        editPrefs.apply();
    }

    public boolean isSupportedUsStock() {
        return prefs.getBoolean("isSupportedUsStock", false);
    }

    public int getRemainingNumber() {
        return prefs.getInt("ReminingNumber", 0);
    }

    public void setRemainingNumber(int
                                           remainingNumber) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putInt("ReminingNumber", remainingNumber);
        editPrefs.apply();
    }

    public boolean isSearchedBySymbol() {
        return prefs.getBoolean("isSearchedBySymbol", true);
    }
    public void setSearchedBySymbol(boolean searchedBySymbol) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putBoolean("isSearchedBySymbol", searchedBySymbol);
        editPrefs.apply();
    }

    public int getStockDisplayMode() {
        return prefs.getInt("MyTheme", AppConstants.DEFAULT_THEME);
    }

    public void setStockDisplayMode(int stockDisplayMode) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putInt("MyTheme", stockDisplayMode);
        editPrefs.apply();
    }

    /**
     * exchange is not compared; only field 1 must equal symbol exactly. With the default list,
     * "Z74.SI" matches but "Z74" does not. Entries without ";" are skipped.
     */
    public boolean containsSymbol(String symbol, String exchange){
        String pref = getStockList("1");
        if (pref.equals("")) {
            return false;
        }
        String[] entries=pref.split("@@");
        for(String item:entries){
            String[] fields = item.split(";");
            if(fields.length>1){
                if(fields[1].equals(symbol)){
                    return true;
                }
            }
        }
        return false;
    }

    public int getCurrentItem() {
        return prefs.getInt("CurrentItem", 0);
    }

    public void setCurrentItem(int currentItem) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putInt("CurrentItem", currentItem);
        editPrefs.apply();
    }

    public int getChartMode() {
        return prefs.getInt("ChartMode", 2);
    }

    public void setChartMode(int chartType) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putInt("ChartMode", chartType);
        editPrefs.apply();
    }

    public int getChartDisplayMode() {
        // Falls back to PERIOD_1M (3) when nothing is stored.
        return prefs.getInt("ChartDisplayMode", AppConstants.PERIOD_1M);
    }

    public void setChartDisplayMode(int chartMode) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putInt("ChartDisplayMode", chartMode);
        editPrefs.apply();
    }
}
