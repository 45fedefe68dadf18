/*
 * The floating level window drawn over other apps, as a LevelActivity subclass that supplies its
 * flags, square size, body layout, icons, notification texts and animations. createWindowParams
 * reconciles two size preferences in the default preferences and clamps the result between a floor
 * of 200 and the smaller screen side. Any corrected value is written back to both keys so later
 * reads agree. Notification and action intents point back at this class with the same level id.
 */
package com.ralnetia.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.ralnetia.lib.flags.Flags;
import com.ralnetia.lib.level.LevelView;

public class FloatingWindow extends LevelActivity {
    @Override
    public int getFlags(int levelViewId) {
        return Flags.USE_SYSTEM_DECORATIONS | Flags.CLOSE_DISABLED | Flags.RESIZE_DISABLED | Flags.BODY_MOVE_ENABLED | Flags.BRING_TO_FRONT_ON_TOUCH;
    }

    @Override
    public LevelActivity.WindowParams createWindowParams(int levelViewId, LevelView viewContents) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With auto-save on, the typed string size is copied into the int key. Otherwise the last
        // stored int is used. Both default to 300, as does empty or non-numeric text.
        boolean saveSizeAuto = defaultSharedPreferences.getBoolean("preference_key_save_size_auto", false);
        // Floor for the side length, also passed as the window's minimum width and height.
        int minSize = 200;
        int size;
        if (saveSizeAuto) {
            try {
                size = Integer.parseInt(defaultSharedPreferences.getString("preference_key_size", "300"));
            } catch (NumberFormatException e) {
                size = 300;
            }
            SharedPreferences.Editor editAuto = defaultSharedPreferences.edit();
            editAuto.putInt("preference_key_size_auto", size);
            editAuto.apply();
        } else {
            size = defaultSharedPreferences.getInt("preference_key_size_auto", 300);
        }
        // Example: with auto-save on, the text "150" gives 150, so both keys are rewritten to 200
        // and the window uses 200.
        if (size < minSize) {
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putString("preference_key_size", "" + minSize);
            edit.putInt("preference_key_size_auto", minSize);
            edit.apply();
            size = minSize;
        }
        // Shrink the level to the smaller screen dimension if it does not fit
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Without a window manager the screen check is skipped, and the size stays as computed
        // above.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            if (size > width || size > height) {
                // Example: a size of 1200 on a 1080 by 1920 screen becomes 1080, and that value is
                // saved to both keys.
                size = width > height ? height : width;
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                edit.putString("preference_key_size", "" + size);
                edit.putInt("preference_key_size_auto", size);
                edit.apply();
            }
        }
        // Square window with side size. The two zeros and minSize fill the remaining WindowParams
        // arguments.
        return new LevelActivity.WindowParams(levelViewId, size, size, 0, 0, minSize, minSize);
    }

    @Override
    public String getAppName() {
        // Reused in the notification title, the notification message and the hidden text.
        return getString(LibResources.Strings.app_name);
    }

    @Override
    public void inflateBody(int levelViewId, FrameLayout frameLayout) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // If no inflater is available, the frame stays empty.
        if (layoutInflater != null) {
            layoutInflater.inflate(LibResources.Layout.body, frameLayout, true);
        }
    }

    @Override
    public int getNotificationIcon() {
        return LibResources.Drawable.ic_stat;
    }

    @Override
    public int getStatusIcon() {
        return LibResources.Drawable.ic_stat;
    }

    @Override
    public String getNotificationTitle(int levelViewId) {
        // The title resource is appended with no separator, so any spacing has to come from the
        // resource itself.
        return getAppName() + getString(LibResources.Strings.persistent_notification_title);
    }

    @Override
    public String getNotificationMessage(int levelViewId) {
        return getString(LibResources.Strings.persistent_notification_message) + getAppName() + ".";
    }

    @Override
    public Intent getContentIntent(int levelViewId) {
        // Tapping the notification reopens this same level id through this class.
        return LevelActivity.getShowIntent(this, getClass(), levelViewId);
    }

    @Override
    public String getHiddenText(int levelViewId) {
        return getAppName() + " Hidden";
    }

    @Override
    public String getRestoreText(int levelViewId) {
        // Example: level 0 yields "Click to restore #0".
        return "Click to restore #" + levelViewId;
    }

    @Override
    public Intent getActionIntent(int levelViewId) {
        return LevelActivity.getShowIntent(this, getClass(), levelViewId);
    }

    @Override
    public void onTaskStarted(int levelViewId, int taskId, Bundle metadata, Class<? extends LevelActivity> service, int oldId) {
    }

    @Override
    public Animation getHideAnimation(int levelViewId) {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    @Override
    public Animation getShowAnimation(int levelViewId) {
        // Fades in only for an id already in use. A new id gets the superclass animation.
        return isExistingId(levelViewId) ? AnimationUtils.loadAnimation(this, android.R.anim.fade_in) : super.getShowAnimation(levelViewId);
    }
}
