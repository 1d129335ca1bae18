/*
 * Gives WebViewActivity the stock website's address and page title, both read from string
 * resources.
 */
package com.lorrilix.yourstock;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

public class StockWebSiteActivity extends WebViewActivity {
    @Override
    protected String pageUrl() {
        return getString(R.string.str_stock_website_url);
    }

    @Override
    protected String pageTitle() {
        return getString(R.string.str_stock_website);
    }
}
