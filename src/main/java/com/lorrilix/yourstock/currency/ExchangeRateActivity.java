package com.lorrilix.yourstock.currency;

import android.app.Activity;

public class ExchangeRateActivity extends Activity {
}
