/*
 * Hides all FloatingWindow levels when overlays are allowed (below Android M, or with permission),
 * then moves its task to the back and finishes.
 */
package com.ralnetia.lib;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

public class ShortcutHide extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            LevelActivity.hideAll(this, FloatingWindow.class);
        }
        moveTaskToBack(true);
        finish();
    }
}
