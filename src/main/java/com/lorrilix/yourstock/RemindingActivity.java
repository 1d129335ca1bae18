/*
 * Shows a thank-you reminder with an OK button and a button that opens another app's store page.
 * The message text and the store link are chosen by the same Android version check. On KitKat and
 * later both use the thanksgiving text and one listing; below KitKat both use the loan calculator
 * text and listing. Any button closes the screen.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrilix.largefontsingaporestock.R;

import app.stock.StockPrefs;

public class RemindingActivity extends Activity implements View.OnClickListener {
    private Button appButton;
    private Button okButton;

    private void openLoanCalculatorPage() {
        Uri uri = Uri.parse("market://details?id=com.sampledev.yourloancalculator");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void openXwStockPage() {
        Uri uri = Uri.parse("market://details?id=com.sampledev.xwstock");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onClick(View v) {
        // Only btnOK and btnApp are registered here, so any other id means btnApp was tapped; both
        // paths end in finish().
        if (v.getId() != R.id.btnOK) {
            // The same version test as in onCreate, so the opened listing matches the message
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                openXwStockPage();
            } else {
                openLoanCalculatorPage();
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminding);

        new StockPrefs(this);
        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(this);

        appButton = findViewById(R.id.btnApp);
        appButton.setOnClickListener(this);

        TextView msg4 = findViewById(R.id.tvMsg4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            msg4.setText(R.string.str_reminding_thanksgiving1);
        } else {
            msg4.setText(R.string.str_reminding_thanksgiving_loan_calculator);
        }
    }
}
