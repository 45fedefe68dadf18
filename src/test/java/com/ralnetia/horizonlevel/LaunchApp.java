/*
 * Runs the app's launch path without a device and prints each screen's visible text. The launcher
 * intent is resolved from the package manager and its activity is built and fully set up. If that
 * activity finishes after starting another, the started intent is shown the same way, and only one
 * such hand-over is followed.
 */
package com.ralnetia.horizonlevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The README's start command, not a test: launches the app under Robolectric the way a phone's
 * launcher does, and prints the text that each screen shows. -Doverlay=true grants the overlay
 * permission first.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a system property, so without -Doverlay=true the permission
        // counts as denied.
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("overlay"));
        Activity activity = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            System.out.println("It closes and hands over to:");
            show(next);
        }
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so any activity the app starts can
        // be shown.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs posted work, such as fragment commits, before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree, since a hidden
        // parent hides its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out of the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
