/*
 * Runs overlay windows from a started service, keyed by an int id. A show intent creates a
 * LevelView when none is on screen for that id, adds it to the window manager, records the id, and
 * moves the service to the foreground with that level's notification. Hide-all sends every level
 * through hideLevel, which animates it out, removes it later on the handler and swaps in the
 * hidden notification. Subclasses supply flags, window parameters, texts, icons, intents and
 * animations through the abstract methods. The remaining public methods lock, move or report the
 * levels on screen.
 */
package com.ralnetia.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralnetia.lib.flags.Flags;
import com.ralnetia.lib.level.LevelView;

import java.util.HashSet;
import java.util.Set;

/**
 * Service that shows level windows over other apps, one LevelView a window id. It runs in the
 * foreground from the first show on, with one notification: the shown one while a level is on
 * screen, the hidden one after a level was hidden, whose tap shows it again.
 */
public abstract class LevelActivity extends Service {
    private static final String ACTION_SHOW = "com.ralnetia.lib.action.SHOW";
    private static final String ACTION_HIDE_ALL = "com.ralnetia.lib.action.HIDE_ALL";
    private static final String EXTRA_ID = "id";
    /**
     * Channel the notifications are built for; the tests expect the main screen to create a
     * channel with this id.
     */
    private static final String CHANNEL_ID = "persistent_notifications";
    /**
     * One id for every notification, so each startForeground call replaces the previous
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // The levels on screen; a LevelView cannot be shown again once detached, so each show makes
    // a new one.
    private final SparseArray<LevelView> levels = new SparseArray<>();
    /**
     * Ids shown at least once, kept after the level is hidden, whereas levels holds only the views
     * on screen now.
     */
    private final Set<Integer> shownIds = new HashSet<>();
    /**
     * Created with the service on the main thread, so the delayed window removals run there.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate, and every show, hide and update goes through it, so none of them may run
     * before onCreate.
     */
    private WindowManager windowManager;
    /**
     * Assigned only through setActiveLevel and cleared when that level is hidden.
     */
    private LevelView activeLevel;
    /**
     * Raw screen position of the finger and the window's origin at ACTION_DOWN; a drag moves the
     * window by the finger's offset from them. One set serves all levels, so only one drag is
     * followed at a time.
     */
    private float touchStartX, touchStartY;
    private int windowStartX, windowStartY;

    /**
     * The service creates the level only if none is on screen for this id; otherwise the request
     * just refreshes the notification and reaches onTaskStarted.
     */
    public static void show(Context context, Class<? extends LevelActivity> service, int id) {
        context.startService(getShowIntent(context, service, id));
    }

    public static void hideAll(Context context, Class<? extends LevelActivity> service) {
        context.startService(new Intent(context, service).setAction(ACTION_HIDE_ALL));
    }

    public static Intent getShowIntent(Context context, Class<? extends LevelActivity> service, int id) {
        return new Intent(context, service).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
    }

    public abstract int getFlags(int levelViewId);

    public abstract WindowParams createWindowParams(int levelViewId, LevelView viewContents);

    public abstract String getAppName();

    /**
     * Inflates the level's own layout into the frame, before LevelView prepares it.
     */
    public abstract void inflateBody(int levelViewId, FrameLayout frame);

    public abstract int getNotificationIcon();

    public abstract int getStatusIcon();

    public abstract String getNotificationTitle(int levelViewId);

    public abstract String getNotificationMessage(int levelViewId);

    public abstract Intent getContentIntent(int levelViewId);

    public abstract String getHiddenText(int levelViewId);

    public abstract String getRestoreText(int levelViewId);

    public abstract Intent getActionIntent(int levelViewId);

    /**
     * Called after a show request was carried out; oldId is the level that was active before, or
     * -1.
     */
    public abstract void onTaskStarted(int levelViewId, int taskId, Bundle metadata, Class<? extends LevelActivity> service, int oldId);

    public abstract Animation getHideAnimation(int levelViewId);

    /**
     * By default a level appears without animation.
     */
    public Animation getShowAnimation(int levelViewId) {
        return null;
    }

    /**
     * Tells whether this service has shown the level with this id before.
     */
    public boolean isExistingId(int levelViewId) {
        return shownIds.contains(levelViewId);
    }

    public int getLevelTheme() {
        return getApplicationInfo().theme;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches neither action, so nothing is done.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_SHOW.equals(action)) {
            // A request without the id extra shows level 0.
            int id = intent.getIntExtra(EXTRA_ID, 0);
            // Read before anything changes, so onTaskStarted learns which level was active before
            // this request.
            int oldId = activeLevel == null ? -1 : activeLevel.levelIndex;
            // A level already on screen is not added twice, yet the notification and onTaskStarted
            // still run below.
            if (levels.get(id) == null) {
                LevelView view = new LevelView(this, id);
                // Asked before the id is recorded, so that a first show sees a new id.
                Animation animation = getShowAnimation(id);
                if (animation != null) {
                    // The animation is set on the children before the window is added, so it is in
                    // place when the window first draws.
                    animate(view, animation);
                }
                // The view supplies its own window parameters through getLayoutParams.
                windowManager.addView(view, view.getLayoutParams());
                levels.put(id, view);
                shownIds.add(id);
            }
            // Runs on every show, which starts the foreground state and also replaces a hidden
            // notification, since the id is always NOTIFICATION_ID.
            startForeground(NOTIFICATION_ID, createNotification(getNotificationTitle(id), getNotificationMessage(id), getNotificationIcon(), getContentIntent(id)));
            // The start id is passed as taskId, and the request's whole extras bundle as metadata.
            onTaskStarted(id, startId, intent.getExtras(), getClass(), oldId);
        } else if (ACTION_HIDE_ALL.equals(action)) {
            // hideLevel takes each view out of levels at once, so index 0 is the next level still
            // on screen and the loop ends when none are left.
            while (levels.size() > 0) {
                hideLevel(levels.valueAt(0));
            }
        }
        // If the process is killed, the system does not restart the service to bring levels back.
        return START_NOT_STICKY;
    }

    // The root view of a window draws no animation of its own, so its children carry it.
    private static void animate(LevelView view, Animation animation) {
        // One Animation object is started on every child, so all children share one timing.
        for (int i = 0; i < view.getChildCount(); i++) {
            view.getChildAt(i).startAnimation(animation);
        }
    }

    private Notification createNotification(String title, String text, int icon, Intent intent) {
        // The tap starts this service, not an activity, with the given intent. Intents equal by
        // filterEquals share one PendingIntent for request code 0, and FLAG_UPDATE_CURRENT
        // replaces its extras with the newest ones.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /**
     * Takes the level off the screen after its hide animation, and turns the notification into
     * the hidden one.
     */
    public void hideLevel(final LevelView view) {
        int id = view.levelIndex;
        // A level already on its way out, by another back key or touch, is left to it.
        if (levels.get(id) != view) {
            return;
        }
        // Removed before the animation runs, so a second call during the animation returns at the
        // check above, and the same id can be shown again at once with a fresh view.
        levels.remove(id);
        // Clearing it keeps selectLevel from unlocking a view that is leaving.
        if (activeLevel == view) {
            activeLevel = null;
        }
        Animation animation = getHideAnimation(id);
        // Without a hide animation the removal is still posted, with no delay, so it happens on a
        // later turn of the main loop rather than inside this call.
        long duration = 0;
        if (animation != null) {
            animate(view, animation);
            // The removal waits for the animation: a 300 ms animation removes the window 300 ms
            // later.
            duration = animation.getDuration();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(view);
            }
        }, duration);
        // Hiding any one level, even when others remain, turns the notification into the hidden
        // one, with the status icon and the action intent.
        startForeground(NOTIFICATION_ID, createNotification(getHiddenText(id), getRestoreText(id), getStatusIcon(), getActionIntent(id)));
    }

    /**
     * Locks the level with this id, which makes it the active one, and unlocks the one that was.
     */
    public void selectLevel(int levelViewId) {
        // For an id not on screen, view is null: the active level is still unlocked and nothing is
        // locked. activeLevel itself is not changed here; only setActiveLevel assigns it.
        LevelView view = levels.get(levelViewId);
        if (activeLevel != null && activeLevel != view) {
            activeLevel.setLocked(false);
        }
        if (view != null) {
            view.setLocked(true);
        }
    }

    public void setActiveLevel(LevelView view) {
        activeLevel = view;
    }

    public LevelView getActiveLevel() {
        return activeLevel;
    }

    /**
     * Updates the window of a level on screen.
     */
    public void applyParams(int levelViewId, WindowParams params) {
        // Ids not on screen are ignored, so a late update for a hidden level does nothing.
        LevelView view = levels.get(levelViewId);
        if (view != null) {
            windowManager.updateViewLayout(view, params);
        }
    }

    /**
     * Touches on the level's body: with {@link Flags#BODY_MOVE_ENABLED}, a drag moves the window.
     */
    public boolean dispatchTouch(int levelViewId, LevelView view, View touched, MotionEvent event) {
        if (!Bits.isSet(view.flags, Flags.BODY_MOVE_ENABLED)) {
            // Without the flag the touch is left unconsumed.
            return false;
        }
        WindowParams params = view.getLayoutParams();
        // Raw screen coordinates are used, so the offset does not shift as the window moves under
        // the finger.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                windowStartX = params.x;
                windowStartY = params.y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // For example, a down at raw (50, 50) on a window at (0, 0) followed by a move to
                // (150, 250) puts the window at (100, 200).
                view.createLayoutBuilder()
                        .setPosition(windowStartX + (int) (event.getRawX() - touchStartX), windowStartY + (int) (event.getRawY() - touchStartY))
                        .apply();
                return true;
            default:
                // Up, cancel and other actions are not consumed, and the start values stay until
                // the next down.
                return false;
        }
    }

    /**
     * Returns true when the event was used; the level's own handling goes on either way.
     */
    public boolean interceptTouch(int levelViewId, LevelView view, View touched, MotionEvent event) {
        return false;
    }

    /**
     * Returns true to veto the change of lock state.
     */
    public boolean onLockChanged(int levelViewId, LevelView view, boolean locked) {
        return false;
    }

    /**
     * Returns true when the key was used, so the level does not handle it.
     */
    public boolean onKey(int levelViewId, LevelView view, KeyEvent event) {
        return false;
    }

    public void onPinch(int levelViewId, LevelView view, View touched, MotionEvent event) {
    }

    /**
     * Window parameters of a level: an overlay at the top left corner, with size limits. An
     * unlocked level lets key events pass; all levels see touches outside them.
     */
    public static class WindowParams extends WindowManager.LayoutParams {
        /**
         * Size limits, stored for the code that resizes the level; the maxima default to no limit,
         * and this class does not apply them itself.
         */
        public int minWidth;
        public int minHeight;
        public int maxWidth = Integer.MAX_VALUE;
        public int maxHeight = Integer.MAX_VALUE;

        @SuppressWarnings("deprecation")
        public WindowParams(int id, int width, int height, int x, int y, int minWidth, int minHeight) {
            // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
            // the deprecated TYPE_PHONE, hence the suppressed warning. FLAG_NOT_TOUCH_MODAL passes
            // touches outside the window through, and FLAG_WATCH_OUTSIDE_TOUCH still reports them
            // as ACTION_OUTSIDE.
            super(width, height, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            this.x = x;
            this.y = y;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            // With TOP|LEFT gravity, x and y are offsets from the screen's top left corner.
            gravity = Gravity.TOP | Gravity.LEFT;
        }

        /**
         * A locked level takes key focus, so that the back key reaches it.
         */
        public void setLocked(boolean locked) {
            // Only the flags field changes; the window picks this up only when the params are
            // passed to updateViewLayout.
            if (locked) {
                flags &= ~FLAG_NOT_FOCUSABLE;
            } else {
                flags |= FLAG_NOT_FOCUSABLE;
            }
        }
    }
}
