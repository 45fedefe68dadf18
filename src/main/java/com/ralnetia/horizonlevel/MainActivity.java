/*
 * Main screen that opens the settings and information screens, registers a launcher shortcut,
 * checks overlay permission, and toggles the floating level from the menu. The show/hide state is
 * one boolean key in a private preferences file. onCreate loads it, and each press of the run item
 * re-reads it, starts ShowLevelActivity or HideLevelActivity, then stores the inverted value.
 * Without overlay permission on Android M and later, both onCreate and the menu hand over to
 * PermissionsActivity and finish this activity.
 */
package com.ralnetia.horizonlevel;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralnetia.lib.HideLevelActivity;
import com.ralnetia.lib.ShortcutShow;
import com.ralnetia.lib.ShowLevelActivity;

import java.util.Collections;

@SuppressLint({"ExportedPreferenceActivity"})
public class MainActivity extends AppCompatActivity {
    // Cached copy of the stored visibility flag, re-read before each toggle.
    private boolean levelVisible;
    private SharedPreferences preferences;

    // Blends the action bar into the layout with no title, a transparent background and no shadow.
    // It is skipped when the theme provides no support action bar.
    private void transparentActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setElevation(0.0f);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        transparentActionBar();
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        findViewById(R.id.information_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, InformationActivity.class));
            }
        });
        // The preferences file and the key inside it share one name. A missing key means the level
        // is treated as hidden.
        this.preferences = getSharedPreferences("level_visibility_status", MODE_PRIVATE);
        this.levelVisible = this.preferences.getBoolean("level_visibility_status", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // The shortcut is set only when no dynamic shortcuts exist yet, so later launches keep
            // the one already registered.
            if (shortcutManager == null || shortcutManager.getDynamicShortcuts().size() == 0) {
                // The shortcut launches ShortcutShow, which shows level 0 and sends its task to
                // the back.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "persistent_notifications").setShortLabel(getString(R.string.shortcut_label_short_show)).setLongLabel(getString(R.string.shortcut_label_long_show)).setIcon(Icon.createWithResource(this, R.drawable.ic_stat)).setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, ShortcutShow.class)).build();
                if (shortcutManager != null) {
                    shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
                    shortcutManager.reportShortcutUsed("persistent_notifications");
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay permission, PermissionsActivity replaces this screen, and the
            // channel below is not created on this launch.
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(this, PermissionsActivity.class));
                finish();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Low importance with lights and vibration off keeps the persistent notification
                // quiet. The channel id is the same string as the shortcut id.
                NotificationChannel notificationChannel = new NotificationChannel("persistent_notifications", getString(R.string.channel_name_persistent), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The flag is re-read because the write at the end of this method does not update the
        // field. Without this, a second press would repeat the first action.
        this.levelVisible = this.preferences.getBoolean("level_visibility_status", false);
        Intent showIntent = new Intent(this, ShowLevelActivity.class);
        Intent hideIntent = new Intent(this, HideLevelActivity.class);
        if (itemId != R.id.run) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                if (this.levelVisible) {
                    startActivity(hideIntent);
                } else {
                    startActivity(showIntent);
                }
            } else {
                // If permission has been revoked, the toggle is abandoned without changing the
                // stored flag.
                startActivity(new Intent(this, PermissionsActivity.class));
                finish();
                return true;
            }
        } else if (this.levelVisible) {
            startActivity(hideIntent);
        } else {
            startActivity(showIntent);
        }
        // Stores the inverted flag. For example, a stored false starts ShowLevelActivity and saves
        // true, so the next press starts HideLevelActivity.
        SharedPreferences.Editor edit = getSharedPreferences("level_visibility_status", MODE_PRIVATE).edit();
        edit.putBoolean("level_visibility_status", !this.levelVisible);
        edit.apply();
        return true;
    }
}
