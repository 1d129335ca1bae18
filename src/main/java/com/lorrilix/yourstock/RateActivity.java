/*
 * Asks the user to rate the app. Its three view handlers each close the screen: "later" resets the
 * launch count, "never" sets the rate flag in StockPrefs, and "rate" sets the flag and opens this
 * app's store page.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lorrilix.largefontsingaporestock.R;

import app.stock.StockPrefs;

public class RateActivity extends Activity {
    private StockPrefs settings;

    /**
     * Left empty so the back key does not close the prompt; only the three buttons do.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        settings = new StockPrefs(this);
    }

    public void onLater(View v) {
        settings.resetLaunchCount();
        finish();
    }

    public void onNever(View v) {
        settings.setNbRate(true);
        finish();
    }

    public void onRate(View v) {
        settings.setNbRate(true);

        // Built from this app's own package name, so it opens its own store listing.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        finish();
    }
}
