package com.lorrilix.yourstock.webview;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
