/*
 * Robolectric tests of the floating level service and its windows. deliver hands each start
 * request the app makes to one ServiceController and lets a second of main-thread time pass, so
 * animations and delayed removals finish. windows() lists the LevelViews the shadow window manager
 * holds. The tests cover showing from shortcuts and activities, hiding and restoring from the
 * notification, hiding by back key and outside touch, the tilt display, dragging and the size
 * limits.
 */
package com.ralnetia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnetia.horizonlevel.MainActivity;
import com.ralnetia.lib.level.LevelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the service reads, so a test can set values before a level
     * reads them.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept across deliver calls, so every request in a test reaches one service instance, as with
     * a real started service.
     */
    private ServiceController<FloatingWindow> service;
    /**
     * Incremented per delivery, so each request gets a new start id as it would from the system.
     */
    private int startId;

    @Before
    public void grantOverlayPermission() {
        // Granted before each test, because without it the main screen hands over to the
        // permission screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Hands the app's next start request to the service, as the system does. */
    private FloatingWindow deliver() {
        // Takes the oldest start request not yet delivered.
        Intent intent = shadowOf(app).getNextStartedService();
        // The first request builds and creates the service; later ones only swap the intent on the
        // same controller.
        service = service == null ? Robolectric.buildService(FloatingWindow.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, ++startId);
        // One second covers the hide animation and the removal that hideLevel posts with the
        // animation's duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return service.get();
    }

    private List<View> windows() {
        List<View> levels = new ArrayList<>();
        // Only LevelView windows are counted, and any other view the window manager holds is
        // ignored.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof LevelView) {
                levels.add(view);
            }
        }
        return levels;
    }

    private LevelView shownLevel() {
        // Fails unless exactly one level is on screen.
        assertEquals(1, windows().size());
        return (LevelView) windows().get(0);
    }

    private boolean statusVisible() {
        return app.getSharedPreferences("level_visibility_status", 0).getBoolean("level_visibility_status", false);
    }

    private Class<?> shortcutTarget() throws ClassNotFoundException {
        return Class.forName(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent().getComponent().getClassName());
    }

    private void touch(LevelView level, int action, float x, float y) {
        // Coordinates are relative to the level view. Idling afterwards runs the work the touch
        // posted.
        level.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shortcutShowsTheLevelInTheForeground() throws Exception {
        // The main screen is set up first, as in a real launch, before the shortcut activity sends
        // its start request, which deliver passes on.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(ShortcutShow.class).setup();
        FloatingWindow window = deliver();

        LevelView level = shownLevel();
        // 300 is the default size, which the last size test also expects for a cleared size.
        assertEquals(300, level.getLayoutParams().width);
        assertTrue(statusVisible());
        // While the level is shown, the published shortcut is expected to point at the hide
        // shortcut.
        assertSame(ShortcutHide.class, shortcutTarget());
        Notification notification = shadowOf(window).getLastForegroundNotification();
        assertEquals("persistent_notifications", notification.getChannelId());
        assertEquals(window.getNotificationTitle(0), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(window.getNotificationMessage(0), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // filterEquals ignores extras, so the id is checked on its own below, and the default of
        // -1 makes a missing extra fail.
        assertTrue(tap.filterEquals(LevelActivity.getShowIntent(app, FloatingWindow.class, 0)));
        assertEquals(0, tap.getIntExtra("id", -1));
    }

    @Test
    public void hiddenLevelLeavesAndItsNotificationShowsItAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(ShowLevelActivity.class).setup();
        deliver();
        LevelView first = shownLevel();

        Robolectric.buildActivity(HideLevelActivity.class).setup();
        FloatingWindow window = deliver();
        assertTrue(windows().isEmpty());
        // The hidden level must also stop listening to the sensors, which is checked on the first
        // view.
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(first));
        assertFalse(statusVisible());
        assertSame(ShortcutShow.class, shortcutTarget());
        Notification notification = shadowOf(window).getLastForegroundNotification();
        assertEquals(window.getHiddenText(0), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(window.getRestoreText(0), notification.extras.getString(Notification.EXTRA_TEXT));
        // The hidden notification uses the status icon, not the notification icon.
        assertEquals(window.getStatusIcon(), notification.getSmallIcon().getResId());

        // Sending the tap intent starts the service with a show request, which deliver then hands
        // over.
        notification.contentIntent.send();
        deliver();
        // A new view is expected, since a detached LevelView is not shown again.
        assertNotSame(first, shownLevel());
        assertTrue(statusVisible());
        // an id shown before fades in, a new one appears at once
        assertNotNull(window.getShowAnimation(0));
        assertNull(window.getShowAnimation(1));
    }

    @Test
    public void backKeyAndTouchOutsideHideOnlyTheActiveLevel() {
        LevelActivity.show(app, FloatingWindow.class, 0);
        deliver();
        LevelView level = shownLevel();
        // A freshly shown level is not active, so a touch outside leaves it on screen.
        touch(level, MotionEvent.ACTION_OUTSIDE, -10, -10);
        assertEquals(1, windows().size());

        // A down and up select the level, so the next outside touch hides it.
        touch(level, MotionEvent.ACTION_DOWN, 50, 50);
        touch(level, MotionEvent.ACTION_UP, 50, 50);
        touch(level, MotionEvent.ACTION_OUTSIDE, -10, -10);
        // Idle long enough for the hide animation and the delayed removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows().isEmpty());

        LevelActivity.show(app, FloatingWindow.class, 0);
        deliver();
        level = shownLevel();
        // an unlocked level takes no keys
        assertTrue((level.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // A down on the level locks it, which clears FLAG_NOT_FOCUSABLE so the window can receive
        // keys.
        touch(level, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(0, level.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Back is sent only as ACTION_UP, so the level is expected to act on the release.
        level.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void tiltTurnsTheForegroundAndShowsTheAngle() throws Exception {
        // The angle text is asserted below, so the degree setting is turned on before the level is
        // shown.
        preferences.edit().putBoolean("preference_key_show_degrees", true).apply();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Both sensors are registered before the show, so they exist when the level looks them up.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        LevelActivity.show(app, FloatingWindow.class, 0);
        deliver();
        LevelView level = shownLevel();

        // upright, turned 30 degrees in the screen's plane
        double angle = Math.toRadians(30);
        // Gravity of 9.81 is split by the sine and cosine of 30 degrees, about 4.9 on x and 8.5 on
        // y with z at 0, while the magnetic vector stays fixed. Two pairs are sent, so each sensor
        // already has a value when the other arrives.
        for (int pair = 0; pair < 2; pair++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {(float) (9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0, 20, -40}).build());
        }
        // Child 1 is expected to be the rotating foreground and child 3 the angle text.
        View foreground = level.getChildAt(1);
        // Waits up to 100 times 20 ms, about 2 s, and stops as soon as the rotation is no longer
        // zero.
        for (int i = 0; i < 100 && foreground.getRotation() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the size of the turn is checked, so either sign passes, within 0.1 degree.
        assertEquals(30, Math.abs(foreground.getRotation()), 0.1);
        TextView text = (TextView) level.getChildAt(3);
        // The text is expected to show the rotation with one decimal and the º sign, for example
        // 30.0º.
        assertEquals(String.format("%.1fº", foreground.getRotation()), text.getText().toString());
    }

    @Test
    public void dragMovesTheSelectedLevel() {
        LevelActivity.show(app, FloatingWindow.class, 0);
        FloatingWindow window = deliver();
        LevelView level = shownLevel();

        touch(level, MotionEvent.ACTION_DOWN, 50, 50);
        // A down makes the level both the active one and locked.
        assertSame(level, window.getActiveLevel());
        assertTrue(level.locked);
        touch(level, MotionEvent.ACTION_MOVE, 150, 250);
        // The finger moved by (100, 200) from the down, and the window started at (0, 0), so it
        // now sits at (100, 200).
        assertEquals(100, level.getLayoutParams().x);
        assertEquals(200, level.getLayoutParams().y);

        // turned to landscape, the saved position is scaled by the screen's sides (1080 x 1845)
        level.dispatchConfigurationChanged(app.getResources().getConfiguration());
        // With integer division, 100 × 1845 / 1080 gives 170 and 200 × 1080 / 1845 gives 117.
        assertEquals(100 * 1845 / 1080, level.getLayoutParams().x);
        assertEquals(200 * 1080 / 1845, level.getLayoutParams().y);
    }

    @Test
    public void sizeStaysBetween200AndTheSmallerScreenSide() {
        FloatingWindow window = Robolectric.buildService(FloatingWindow.class).create().get();
        preferences.edit().putInt("preference_key_size_auto", 150).apply();
        // An automatic size of 150 is below the minimum, so 200 is used and also written back as
        // the typed size string.
        assertEquals(200, window.createWindowParams(0, null).width);
        assertEquals("200", preferences.getString("preference_key_size", null));

        // with the size saved automatically, the typed size is used and copied
        preferences.edit().putBoolean("preference_key_save_size_auto", true).putString("preference_key_size", "450").apply();
        assertEquals(450, window.createWindowParams(0, null).height);
        assertEquals(450, preferences.getInt("preference_key_size_auto", 0));

        preferences.edit().putString("preference_key_size", "5000").apply();
        // 5000 is cut to 1080, the shorter screen side, and the cut value is stored as the
        // automatic size too.
        assertEquals(1080, window.createWindowParams(0, null).width);
        assertEquals(1080, preferences.getInt("preference_key_size_auto", 0));

        // a cleared size falls back to the default
        preferences.edit().putString("preference_key_size", "").apply();
        // An empty string gives 300, the default size.
        assertEquals(300, window.createWindowParams(0, null).width);
    }
}
