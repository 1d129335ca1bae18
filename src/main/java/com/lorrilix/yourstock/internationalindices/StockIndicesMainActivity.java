package com.lorrilix.yourstock.internationalindices;

import android.app.Activity;

public class StockIndicesMainActivity extends Activity {
}
