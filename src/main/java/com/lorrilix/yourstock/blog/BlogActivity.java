/*
 * Gives WebViewActivity the blog's address and page title, both read from string resources.
 */
package com.lorrilix.yourstock.blog;

import com.lorrilix.largefontsingaporestock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

public class BlogActivity extends WebViewActivity {
    @Override
    protected String pageUrl() {
        return getString(R.string.str_blog_url);
    }

    @Override
    protected String pageTitle() {
        return getString(R.string.str_blog);
    }
}
