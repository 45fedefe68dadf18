/*
 * Guides the user to grant the overlay permission. The button opens the system's permission screen
 * for this package. Every resume checks the grant again, and once it holds, or the platform is too
 * old to need it, the main screen is opened and this one finishes.
 */
package com.ralnetia.horizonlevel;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Asks for the permission to draw over other apps, and returns to the main screen once it is
 * granted.
 */
public class PermissionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permissions);
        findViewById(R.id.grant_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The system's screen that grants the permission to this package.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again when the user comes back from the system's screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps this screen off the back stack, so back from the main screen does
            // not return here.
            finish();
        }
    }
}
