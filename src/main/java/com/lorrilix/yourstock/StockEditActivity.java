package com.lorrilix.yourstock;

import android.app.Activity;

public class StockEditActivity extends Activity {
}
