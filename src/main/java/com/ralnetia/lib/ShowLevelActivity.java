/*
 * Asks LevelActivity to show FloatingWindow level 0 when overlays are allowed (below Android M, or
 * with permission granted), then finishes at once.
 */
package com.ralnetia.lib;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

public class ShowLevelActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            LevelActivity.show(this, FloatingWindow.class, 0);
        }
        finish();
    }
}
