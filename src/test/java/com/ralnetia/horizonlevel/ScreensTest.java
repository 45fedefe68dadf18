/*
 * Robolectric tests of the app's screens. They cover launching with and without the overlay
 * permission, the permission screen's round trip, the run menu item toggling the level, the
 * settings headers and the values they store, and the information screen. Each test builds its
 * activities fresh. The helpers read the next started intent, the stored visibility status and the
 * dynamic shortcuts the screens are expected to publish.
 */
package com.ralnetia.horizonlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnetia.lib.FloatingWindow;
import com.ralnetia.lib.HideLevelActivity;
import com.ralnetia.lib.ShortcutShow;
import com.ralnetia.lib.ShowLevelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Robolectric resets the application between tests, so preferences, shortcuts and channels
     * start empty in each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The permission is set before setup, because launching is when the main screen is expected to
     * check it.
     */
    private MainActivity launch(boolean overlayPermission) {
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Takes the next started activity off the queue, so each call sees the following one; it
     * throws NullPointerException when none was started.
     */
    private static Class<?> started(Activity activity) throws ClassNotFoundException {
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean statusVisible() {
        // Reads the status the run item is expected to flip; it is false when nothing was written
        // yet.
        return app.getSharedPreferences("level_visibility_status", 0).getBoolean("level_visibility_status", false);
    }

    private List<ShortcutInfo> shortcuts() {
        return app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
    }

    @Test
    public void launchShowsTheMainScreenAndPublishesTheShowShortcut() {
        MainActivity activity = launch(true);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.settings_button).isShown());
        assertTrue(activity.findViewById(R.id.information_button).isShown());
        // A zero result means the title bit is cleared, so the main screen is expected to hide its
        // title in the action bar.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        // getNotificationChannel returns null when no channel has that id.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("persistent_notifications"));
        // Exactly one dynamic shortcut is expected; its id is the same string as the channel id,
        // and it targets ShortcutShow.
        assertEquals(1, shortcuts().size());
        assertEquals("persistent_notifications", shortcuts().get(0).getId());
        assertEquals(ShortcutShow.class.getName(), shortcuts().get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void launchWithoutPermissionHandsOverToThePermissionScreen() throws Exception {
        MainActivity activity = launch(false);
        assertEquals(PermissionsActivity.class, started(activity));
        assertTrue(activity.isFinishing());
        // No channel was created, which shows that the main screen stops before its setup when the
        // permission is missing.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("persistent_notifications"));
    }

    @Test
    public void launchKeepsAShortcutAlreadyPublished() {
        // A shortcut with an unrelated id must survive the launch, so the main screen is expected
        // to publish only when no dynamic shortcut exists yet.
        ShortcutInfo published = new ShortcutInfo.Builder(app, "published").setShortLabel("published").setIntent(new Intent(Intent.ACTION_MAIN)).build();
        app.getSystemService(ShortcutManager.class).setDynamicShortcuts(Collections.singletonList(published));
        launch(true);
        assertEquals(1, shortcuts().size());
        assertEquals("published", shortcuts().get(0).getId());
    }

    @Test
    public void permissionScreenOpensTheSystemScreenAndReturnsOnceGranted() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        activity.findViewById(R.id.grant_button).performClick();
        Intent system = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.getAction());
        // The data URI names this app's package, so the system screen opens on this app's entry.
        assertEquals("package:com.ralnetia.horizonlevel", system.getDataString());
        // Opening the system screen does not close this one, so coming back resumes it.
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // Pause then resume imitates returning from the system screen, which runs the grant check
        // in onResume again.
        controller.pause().resume();
        assertEquals(MainActivity.class, started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runItemTogglesTheLevelAndAsksForPermissionWithoutIt() throws Exception {
        MainActivity activity = launch(true);
        // Each click starts the activity for the opposite state and flips the stored status: first
        // show, then hide.
        shadowOf(activity).clickMenuItem(R.id.run);
        assertEquals(ShowLevelActivity.class, started(activity));
        assertTrue(statusVisible());
        shadowOf(activity).clickMenuItem(R.id.run);
        assertEquals(HideLevelActivity.class, started(activity));
        assertFalse(statusVisible());

        ShadowSettings.setCanDrawOverlays(false);
        // With the permission revoked, the run item is expected to hand over to the permission
        // screen, finish, and leave the status as it was.
        shadowOf(activity).clickMenuItem(R.id.run);
        assertEquals(PermissionsActivity.class, started(activity));
        assertFalse(statusVisible());
        assertTrue(activity.isFinishing());
    }

    /** Clicks a row of the settings screen shown, as a finger does, and returns the screen then shown. */
    private static PreferenceFragment click(SettingsActivity settings, int position) {
        // Idle first, so the pending fragment transaction is committed and the list exists.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // performItemClick needs the row view, position and id, taken from the list's adapter as a
        // real tap would pass them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // Idle again, so the transaction the click started has replaced the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsHeadersOpenTheirScreensAndTheLevelReadsTheValues() throws Exception {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Class<?>[] screens = {ThemePreferencesFragment.class, BehaviourPreferencesFragment.class, AdvancedPreferencesFragment.class};
        // A new SettingsActivity for each header starts on the headers list. Row header then opens
        // the matching screen, and row 0 there flips the first two values to true or, on the last
        // screen, opens the size dialog.
        for (int header = 0; header < screens.length; header++) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof HeadersPreferencesFragment);
            assertEquals(screens[header], click(settings, header).getClass());
            // each screen's one preference: show degrees, save size automatically, size
            click(settings, 0);
        }
        // The latest dialog is the size editor from the last click, and its field uses the
        // platform id android.R.id.edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("450");
        // The positive button stores the typed text as the size preference.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(preferences.getBoolean("preference_key_show_degrees", false));
        assertTrue(preferences.getBoolean("preference_key_save_size_auto", false));
        // The service reads the stored size, so a width of 450 also shows that the settings
        // screens and the level share the default preferences.
        assertEquals(450, Robolectric.buildService(FloatingWindow.class).create().get().createWindowParams(0, null).width);
    }

    @Test
    public void informationButtonOpensTheInformationScreen() {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.information_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
        // The information layout is expected to put a TextView as the first child of the content
        // frame.
        TextView text = (TextView) ((android.view.ViewGroup) information.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(information.getString(R.string.information_text), text.getText().toString());
    }
}
