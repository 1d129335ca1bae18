package com.lorrilix.yourstock.rss;

import android.app.Activity;

public class StockNewsActivity extends Activity {
}
