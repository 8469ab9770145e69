/*
 * Starts the app under Robolectric the way a launcher would. It resolves the package's
 * MAIN/LAUNCHER activity through the package manager and builds it visible with native graphics.
 * It then walks every root window, printing the non-empty texts of visible views. Last, it draws
 * the activity's decor view into a PNG. It stops with a message when no activity answers the
 * launcher intent.
 */
package com.solroria.taskstodo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as a user would: the real App runs, the launcher activity opens, the texts of its visible
 * views are printed and a screenshot is written to target/screenshot.png. Not part of the test suite (README: start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without this, dates shown on screen would be computed from a clock near 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock starts in 1970 under Robolectric
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity gives null when no activity in the package declares MAIN with the
        // LAUNCHER category.
        final ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        if (info == null) {
            System.out.println("App started; no launcher activity yet");
            return;
        }
        // Puts the resolved component on the intent handed to the activity.
        launcher.setClassName(app, info.activityInfo.name);
        final Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().visible().get();
        // Runs pending main-looper work so windows opened during start-up are there for the loop
        // below.
        ShadowLooper.idleMainLooper();
        final View root = activity.getWindow().getDecorView();
        // every window on screen: the activity and any dialog over it
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            final View window = WindowManagerGlobal.getInstance().getRootView(name);
            // The decor view marks the activity's own window; any other root view is labelled as a
            // dialog.
            System.out.println(window == root ? "== Screen of " + activity.getClass().getSimpleName() : "== Window (dialog) over the screen: " + name);
            printTexts(window);
        }
        // Math.max(1, ...) because createBitmap throws for a zero width or height, which a root
        // that has not been laid out would have.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screenshot.png");
        // Creates the target folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
