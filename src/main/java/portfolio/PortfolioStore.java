/*
 * Reads and writes one delimited portfolio string in the app's private "StockInfo" preferences and
 * counts its records. It does no parsing of its own: getCount hands the raw string to
 * StockPrefs.countEntries.
 */
package portfolio;

import android.content.Context;
import android.content.SharedPreferences;

import app.stock.StockPrefs;

/**
 * Keeps the portfolio string under "Portfolios" in the "StockInfo" preferences file. Each record
 * is "exchange;symbol;name;cost;units;quantity" ending in "@@".
 */
public class PortfolioStore {
    private final SharedPreferences prefs;
    /**
     * Used only for counting; it holds no portfolio data itself.
     */
    private final StockPrefs stockPrefs;

    public PortfolioStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("StockInfo", 0);
        this.stockPrefs = new StockPrefs(context);
    }

    /**
     * An empty store reads "".
     */
    public String getPortfolios() {
        return prefs.getString("Portfolios", "");
    }

    public void setPortfolios(String portfolios) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("Portfolios", portfolios);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getPortfolios call straight after sees the new string.
        editPrefs.apply();
    }

    /**
     * Number of records, counted by StockPrefs.countEntries.
     */
    public int getCount() {
        // With an empty store this gives 0, since StockRulesTest shows countEntries("") is 0.
        return stockPrefs.countEntries(getPortfolios());
    }
}
