/*
 * Gives the portfolio list an adapter type of its own and passes all six constructor arguments
 * unchanged to StockListAdapter, adding no behaviour.
 */
package portfolio;

import android.content.Context;

import java.util.List;
import java.util.Map;

import adapter.StockListAdapter;

/**
 * The portfolio list's adapter; behaves exactly as StockListAdapter.
 */
public class StockPortfolioAdapter extends StockListAdapter {

    public StockPortfolioAdapter(Context context, List<Map<String, Object>> data, int layout,
            String[] from, int[] to, int theme) {
        super(context, data, layout, from, to, theme);
    }
}
