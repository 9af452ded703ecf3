/*
 * Builds a one-button screen and hands all update work to an AppUpdater: creation runs
 * check(false), each tap runs check(true), every activity result is passed on by request code
 * alone, and destruction calls destroy before the superclass teardown.
 */
package com.zaldara.thettalos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

/**
 * The launcher screen: an automatic update check when created, and one button for a manual check.
 */
public final class MainActivity extends Activity {

    private AppUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the listener is attached, so updater is already set when any tap or
        // result arrives.
        updater = new AppUpdater(this);
        Button update = new Button(this);
        update.setText("Ενημέρωση");
        update.setOnClickListener(v -> updater.check(true));
        setContentView(update);
        updater.check(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updater.permissionResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        updater.destroy();
        super.onDestroy();
    }
}
