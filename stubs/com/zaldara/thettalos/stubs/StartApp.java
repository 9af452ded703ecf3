package com.zaldara.thettalos.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.zaldara.thettalos.MainActivity;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric stands in for the device and launches MainActivity against the stand-in
 * site, which serves the folder given by -Dsite (stubs/site by default). It prints each dialog the
 * app shows: after the automatic check, then after a tap on the "Ενημέρωση" button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        UpdateSite.serve(Paths.get(System.getProperty("site", "stubs/site")));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        show("Αυτόματος έλεγχος");
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        show("Ενημέρωση");
    }

    private static void show(String step) throws InterruptedException {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(step + ": " + (dialog == shown ? "—" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()));
    }
}
