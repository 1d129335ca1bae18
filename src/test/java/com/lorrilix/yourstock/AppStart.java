/*
 * Finds the app's launcher activities through the package manager, picks one by the screen
 * property and drives it through Robolectric's create, start, resume and visible steps.
 * StandIn.waitFor polls until a second has passed and no dialog is showing. It then walks the
 * decor view depth-first for visible non-empty texts, reports any activity the screen started in
 * the meantime, and draws the decor view into an ARGB bitmap; NATIVE graphics mode is what makes
 * that drawing produce real pixels.
 */
package com.lorrilix.yourstock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.FinanceServer;

/**
 * Starts the app under Robolectric against the finance stand-in: the launcher entry (or, with
 * -Dscreen=portfolio, the portfolio entry), lets the main looper run until the screen has settled,
 * prints the texts it shows and saves a screenshot to target/start-SCREEN.png. Not a test: it
 * asserts nothing, and `mvn test` does not run it (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        FinanceServer server = StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(intent, 0);
        String screen = System.getProperty("screen", "main");
        // The first entry is the fallback when no name matches.
        String name = entries.get(0).activityInfo.name;
        for (ResolveInfo entry : entries) {
            // Only the activity name is lower-cased, so a screen value with capitals never
            // matches; when several names match, the last one wins.
            if (entry.activityInfo.name.toLowerCase().contains(screen)) {
                name = entry.activityInfo.name;
            }
        }
        intent.setClassName(context, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        long start = System.currentTimeMillis();
        StandIn.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Both conditions must hold: at least one second has passed, and no dialog is open, so
            // a dialog still showing keeps the wait going.
            return System.currentTimeMillis() - start > 1000 && (dialog == null || !dialog.isShowing());
        });
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // Reports one activity the screen started during setup, such as a reminder screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("== then started: " + next.getComponent().getClassName());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start-" + screen + ".png");
        server.stop();
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
