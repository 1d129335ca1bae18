/*
 * Wraps SimpleAdapter so that every row it binds gets one text colour, fixed by the theme in the
 * constructor. getView lets the superclass bind or recycle the row, then paints each TextView
 * listed in to.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.stock.AppConstants;

/**
 * SimpleAdapter whose bound TextViews get a text colour by theme: black on the light layouts
 * (theme == AppConstants.LIGHT_THEME), white on the dark ones. SimpleAdapter binds one key per view
 * id, so extra keys in from are ignored.
 */
public class StockListAdapter extends SimpleAdapter {
    /**
     * The same view ids that the superclass binds; getView walks them again to colour them.
     */
    private final int[] to;
    private final int textColor;

    public StockListAdapter(Context context, List<Map<String, Object>> data, int layout,
            String[] from, int[] to, int theme) {
        super(context, data, layout, from, to);
        this.to = to;
        this.textColor = theme == AppConstants.LIGHT_THEME ? Color.BLACK : Color.WHITE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // This runs on every call, including recycled convertViews, so a reused row never keeps an
        // older colour. An id that is missing or is not a TextView gives a child that fails the
        // instanceof test and is skipped.
        for (int id : to) {
            View child = view.findViewById(id);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(textColor);
            }
        }
        return view;
    }
}
