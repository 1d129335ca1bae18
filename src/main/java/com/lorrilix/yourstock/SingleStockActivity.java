package com.lorrilix.yourstock;

import android.app.Activity;

public class SingleStockActivity extends Activity {
}
