package com.lorrilix.yourstock;

import android.app.Activity;

public class StockWebSiteActivity extends Activity {
}
