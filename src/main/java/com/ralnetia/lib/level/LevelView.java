/*
 * Hosts one overlay level as a FrameLayout: it builds the body frame, either inside the inflated
 * system decorations or as a plain frame, stacks two images over it and lets the activity inflate
 * the body. Accelerometer and magnetic readings feed onSensorChanged, which stores a tilt angle in
 * pitch; a background thread polls that field and posts rotations of the foreground image, and an
 * optional degree label, to the main thread. Touch, key, lock and pinch events are forwarded to
 * LevelActivity callbacks, while LayoutBuilder edits the WindowParams and hands them to
 * activity.applyParams. Attaching and detaching record visibility in shared preferences and swap
 * one launcher shortcut between a hide and a show target.
 */
package com.ralnetia.lib.level;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnetia.lib.Bits;
import com.ralnetia.lib.LevelActivity;
import com.ralnetia.lib.LevelActivity.WindowParams;
import com.ralnetia.lib.LibResources;
import com.ralnetia.lib.ShortcutHide;
import com.ralnetia.lib.ShortcutShow;
import com.ralnetia.lib.flags.Flags;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class LevelView extends FrameLayout implements SensorEventListener
{
	private final LevelActivity activity;
	private LayoutInflater inflater;

	public Class<? extends LevelActivity> activityClass;
	/**
	 * Pinch bookkeeping: the aspect ratio is set once in the constructor, while the start size and
	 * scale are reset each time a second finger goes down.
	 */
	public PinchState gestureState;
	/**
	 * Returned by getLayoutParams until the view has its own WindowParams; its width to height
	 * ratio becomes the kept aspect ratio.
	 */
	public WindowParams defaultParams;
	public Bundle extras;
	public int levelIndex;
	/**
	 * Bitmask of Flags constants tested with Bits.isSet; fixed at construction from
	 * activity.getFlags.
	 */
	public int flags;
    public int mode;
    public boolean locked;

    /**
     * Usable height: display height minus 25 density units, recomputed on each position change.
     */
    private int screenHeight;
	private int screenWidth;
	private int navBarHeight;
	private int orientation;
	/**
	 * Last coordinates passed to applyPosition, that is the pivot point before the pivot offset is
	 * subtracted; rescaled when the configuration changes.
	 */
	private int savedX;
	private int savedY;
	/**
	 * Created and started in the constructor, interrupted and dropped in onDetachedFromWindow.
	 */
	private Thread animator;

	//Variables used for sensor.
	private float[] gravity = new float[3];
	private float[] geomagnetic = new float[3];
	private float[] rotationAngles = new float[3];
	/**
	 * Written on the sensor callback thread and read by the animator thread; lastPitch holds the
	 * value last handled so unchanged readings cause no UI work.
	 */
	private float pitch;
	private float lastPitch = 0f;
	private boolean isLevel = false;
	private boolean wasLevel = false;
	/**
	 * Loop condition of the animator thread; cleared on detach.
	 */
	private boolean running = false;

	@SuppressLint("ClickableViewAccessibility")
	public LevelView(final LevelActivity activity, final int levelIndex)
	{
		super(activity);

		// Both sensors are needed because onSensorChanged only computes an angle from a pair of
		// readings; without the service, pitch stays 0.
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
		{
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		}

		// use the level's own theme
		activity.setTheme(activity.getLevelTheme());

		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.activityClass = activity.getClass();
		this.levelIndex = levelIndex;
		this.defaultParams = activity.createWindowParams(levelIndex, this);
		this.flags = activity.getFlags(levelIndex);

		this.gestureState = new PinchState();
		// Float division keeps the fraction: 400 by 300 gives 1.333 rather than 1.
		this.gestureState.aspectRatio = (float) defaultParams.width / defaultParams.height;
		this.extras = new Bundle();

		// Insert system decorations if needed
		FrameLayout frame;

		DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		// Example: 1920 pixels at density 3.0 gives 1920 - 75 = 1845 usable pixels.
		screenHeight = (int) (metrics.heightPixels - 25 * metrics.density);

		if (Bits.isSet(flags, Flags.USE_SYSTEM_DECORATIONS))
		{
			View decor = getSystemDecorations();
			// With decorations the body goes into the decor's body view; only the other branch
			// assigns the content id, which setLocked relies on.
			frame = decor.findViewById(LibResources.Id.body);
			this.addView(decor);
		}
		else
		{
			frame = new FrameLayout(activity);
			frame.setId(LibResources.Id.content);
			this.addView(frame);
		}

        //Foreground.
		ImageView foreground = new ImageView(this.activity);
		foreground.setImageResource(LibResources.Drawable.level_foreground);
		FrameLayout.LayoutParams fore = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		foreground.setLayoutParams(fore);
		this.addView(foreground);

        //Background
		ImageView background = new ImageView(this.activity);
		background.setImageResource(LibResources.Drawable.level_background);
		FrameLayout.LayoutParams bg = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		background.setLayoutParams(bg);
		// Added after the frame and the foreground image, so the FrameLayout draws it on top of
		// both.
		this.addView(background);

		//Animator.
        final Handler mainHandler = new Handler();
		// Set before the thread starts so its first loop test passes.
		running = true;
		// Read once; changing the preference has no effect until a new LevelView is built.
		final boolean showDegrees = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("preference_key_show_degrees", false);
		this.animator = new Thread()
		{
			@SuppressLint("SwitchIntDef")
			public void run()
            {
                // The label joins the view tree through a posted runnable, since the hierarchy is
                // changed on the main thread.
                final TextView tv = new TextView(activity);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FrameLayout.LayoutParams text = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        text.setMargins(32, 32, 32, 32);
                        tv.setLayoutParams(text);
						tv.setTextColor(Color.parseColor("#ffffff"));
						addView(tv);
						invalidate();
                    }
                });

				// Each pass sleeps about 16 ms, roughly 60 checks per second; the body runs once
				// even if running is already false.
				do
				{
					// Any change in pitch, however small, triggers new posts.
					if (lastPitch != pitch)
					{
						int rotationDegrees = 0;
						// orientation is set in onAttachedToWindow and onConfigurationChanged;
						// before attachment it is 0 and the default branch leaves the offset at 0.
						switch (orientation)
						{
							case Configuration.ORIENTATION_PORTRAIT:
								if (wasLevel != isLevel)
								{
									isLevel = pitch < 1 && pitch > -1;
								}
								rotationDegrees = 0;
								break;

							case Configuration.ORIENTATION_LANDSCAPE:
								if (wasLevel != isLevel)
								{
									isLevel = ((pitch < -89 && pitch > -91) || (pitch < 91 && pitch > 89));
								}
								// Landscape turns the image a quarter turn, the other way at
								// ROTATION_270, so pitch 3.2 gives 93.2 or -86.8 degrees.
								rotationDegrees = 90;
								WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								if (display.getRotation() == Surface.ROTATION_270)
								{
									rotationDegrees = -90;
								}
								break;
							default:
								break;
						}

						// Copied to a final local so the posted runnables can capture it; pitch
						// itself is read again when each runnable runs.
						final int degrees = rotationDegrees;
						mainHandler.post(new Runnable()
						{
							@Override
							@SuppressLint("DefaultLocale")
							public void run()
							{
								foreground.setRotation(pitch + degrees);
								invalidate();
							}
						});

						if (showDegrees)
						{
							mainHandler.post(new Runnable()
							{
								@SuppressLint({"DefaultLocale", "SetTextI18n"})
								public void run()
								{
									tv.setVisibility(VISIBLE);
									// One decimal in the default locale, for example 93.2 followed
									// by the degree sign.
									tv.setText(String.format("%.1f", pitch + degrees) + "º");
									invalidate();
								}
							});
						}
						else
						{
							mainHandler.post(new Runnable()
							{
								public void run()
								{
									tv.setVisibility(GONE);
									invalidate();
								}
							});
						}
						// Stored so the next pass only posts again after a new reading.
						lastPitch = pitch;
						wasLevel = isLevel;
					}
                    try
					{
						// interrupt() from onDetachedFromWindow wakes this sleep early; the
						// exception is swallowed and the loop test then sees running false.
						sleep(16);
					}
					catch (InterruptedException ignored) {}
				}
				while (running);
			}
		};
		this.animator.start();

		// Add touch event listener; both handlers always get the event
		frame.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// dispatchTouch runs first; keeping the interceptTouch call left of the || stops
				// short-circuiting from skipping it, and the result is true if either returned
				// true.
				boolean result = activity.dispatchTouch(levelIndex, LevelView.this, v, event);
				result = activity.interceptTouch(levelIndex, LevelView.this, v, event) || result;

				return result;
			}
		});

		// Runs after the frame and its touch listener exist, so the body is inflated into its
		// final parent.
		activity.inflateBody(levelIndex, frame);

		// traverseViews and prepareLayout each run only when their flag bit is clear.
		if (!Bits.isSet(flags, Flags.APPLY_TO_CHILDREN))
		{
			traverseViews(frame);
		}

		if (!Bits.isSet(flags, Flags.USE_PREPARE_LAYOUT))
		{
			prepareLayout(frame);
		}

		// Exposes any tag the inflated body set on the frame as this view's tag.
		this.setTag(frame.getTag());
	}

	/**
	 * Compares the app-usable size with the full display size. Example: 1080x1794 against
	 * 1080x1920 gives 126. When the widths differ instead, the app height is returned; equal sizes
	 * give 0.
	 */
	private static int getNavigationBarHeight(Context context)
	{
		Point lastAppDisplay = getDisplaySize(context);
		Point realDisplay = getRealDisplaySize(context);
		Point result;

		if (lastAppDisplay.x < realDisplay.x)
		{
			result = new Point(realDisplay.x - lastAppDisplay.x, lastAppDisplay.y);
		}
		else if (lastAppDisplay.y < realDisplay.y)
		{
			result = new Point(lastAppDisplay.x, realDisplay.y - lastAppDisplay.y);
		}
		else
		{
			result = new Point();
		}

		return result.y;
	}

	/**
	 * Returns (0, 0) when the window manager or display is unavailable.
	 */
	private static Point getDisplaySize(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = null;

		if (windowManager != null) {
			display = windowManager.getDefaultDisplay();
		}

		Point size = new Point();

		if (display != null) {
			display.getSize(size);
		}

		return size;
	}

	/**
	 * API 17 and later use getRealSize; API 14 to 16 call the raw size getters by reflection, and
	 * a reflection failure leaves the fields at 0. Below 14, or with a null display on 17+, the
	 * result is (0, 0).
	 */
	private static Point getRealDisplaySize(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = null;

		if (windowManager != null) {
			display = windowManager.getDefaultDisplay();
		}

		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (display != null) {
				display.getRealSize(size);
				return size;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {}
		}
		return size;
	}

	/**
	 * Inflates the system window decorators layout.
	 */
	@SuppressLint("InflateParams")
	private View getSystemDecorations()
	{
		// With a null root the decor gets no layout params here; the constructor attaches it with
		// addView.
		return inflater.inflate(LibResources.Layout.system_window_decorators, null);
	}

	/**
	 * Returns builder used to change the dimensions and position of the overlay level.
	 */
	public LayoutBuilder createLayoutBuilder()
	{
		// Each builder takes the current params when created; see LayoutBuilder.
		return new LayoutBuilder();
	}

	/**
	 * Empty; the constructor calls it with the body frame when USE_PREPARE_LAYOUT is clear.
	 */
	void prepareLayout(@SuppressWarnings("unused") View view)
	{
	}

	/**
	 * Changes the lock state of this overlay.
	 * New state only applies if {@link com.ralnetia.lib.flags.Flags#LOCKABLE} flag was NOT set;
	 * otherwise, <code>false</code> is returned.
	 *
	 * @param state lock state
	 * @return <code>true</code> if state actually changed, <code>false</code> if not.
	 */
	public boolean setLocked(boolean state)
	{
		// A set LOCKABLE bit freezes the state, so nothing below runs and the activity is not
		// notified.
		if (Bits.isSet(flags, Flags.LOCKABLE))
		{
			return false;
		}

		if (state == locked)
		{
			return false;
		}

		locked = state;

		// notify the activity, which may veto the change
		if (activity.onLockChanged(levelIndex, this, state))
		{
			// restore the original state if the activity requested it.
			locked = !state;
			return false;
		}

		// reset background unless it was requested to keep it
		if (!Bits.isSet(flags, Flags.KEEP_BACKGROUND) && !state && !Bits.isSet(flags, Flags.USE_SYSTEM_DECORATIONS))
		{
			// Only the plain frame carries the content id, so the decoration check keeps
			// findViewById from returning null here; resource 0 clears the background.
			findViewById(LibResources.Id.content).setBackgroundResource(0);
		}

		// update layout parameters
		WindowParams params = getLayoutParams();
		// params may still be defaultParams if no WindowParams were set; the activity receives
		// whichever object getLayoutParams returns.
		params.setLocked(state);
		activity.applyParams(levelIndex, params);

		if (state)
		{
			// the locked view becomes the active one
			activity.setActiveLevel(this);
		}
		else
		{
			// view is unlocked, clear it as the active view if needed
			if (activity.getActiveLevel() == this)
			{
				activity.setActiveLevel(null);
			}
		}

		return true;
	}

	@SuppressWarnings("SameParameterValue")
	void traverseViews(View root)
	{
		// Breadth-first walk over root and each descendant using a FIFO queue; apart from
		// enqueuing children, nothing is done to each view.
		Queue<View> queue = new LinkedList<>();
		queue.add(root);

		View view;
		while ((view = queue.poll()) != null)
		{
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				int numChildren = group.getChildCount();
				for (int i = 0; i < numChildren; ++i)
				{
					queue.add(group.getChildAt(i));
				}
			}
		}
	}

	@Override
	public void dispatchConfigurationChanged(Configuration newConfig)
	{
		// override to always set portrait orientation for the children
		Configuration copy = new Configuration(newConfig);
		// Works on a copy so the Configuration passed in keeps its real orientation.
		copy.orientation = Configuration.ORIENTATION_PORTRAIT;
		super.dispatchConfigurationChanged(copy);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// When the activity handles the key, it is reported as unhandled and not passed to the
		// children.
		if (activity.onKey(levelIndex, this, event))
		{
			return false;
		}

		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				// Back acts at key-up only; the key-down falls through to the children.
				activity.hideLevel(this);
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public WindowParams getLayoutParams()
	{
		// The cast holds because setLayoutParams stores only WindowParams; before any are set the
		// defaults are returned.
		WindowParams params = (WindowParams) super.getLayoutParams();
		return params == null ? this.defaultParams : params;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Resources resources = getResources();
		// Cached for the animator thread's portrait and landscape switch.
		orientation = resources.getConfiguration().orientation;
		navBarHeight = getNavigationBarHeight(activity);

		// Records that a level is showing; onDetachedFromWindow writes false under the same key.
		SharedPreferences statusPreferences = activity.getSharedPreferences("level_visibility_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor statusEditor = statusPreferences.edit();
		statusEditor.putBoolean("level_visibility_status", true);
		statusEditor.apply();

		//Updates App shortcut on app launcher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
		{
			// Detach uses the same shortcut ID, so both keep replacing one shortcut: here it opens
			// ShortcutHide, there ShortcutShow.
			ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
			final String ID = "persistent_notifications";
			final String SHORT_LABEL = activity.getString(LibResources.Strings.shortcut_label_short_hide);
			final String LONG_LABEL = activity.getString(LibResources.Strings.shortcut_label_long_hide);
			int SHORTCUT_ICON = LibResources.Drawable.ic_stat;
			final ShortcutInfo dynamicShortcut = new ShortcutInfo.Builder(activity, ID)
				.setShortLabel(SHORT_LABEL)
				.setLongLabel(LONG_LABEL)
				.setIcon(Icon.createWithResource(activity, SHORTCUT_ICON))
				.setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, activity, ShortcutHide.class))
				.build();
			if (shortcutManager != null)
			{
				// Updates the shortcut with this ID and reports it as used.
				shortcutManager.updateShortcuts(Collections.singletonList(dynamicShortcut));
				shortcutManager.reportShortcutUsed(ID);
			}
		}
	}

	@Override
	protected void onConfigurationChanged(@SuppressWarnings("NullableProblems") Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		//Update the saved position for the swapped screen dimensions
		savedX = savedX * screenHeight/screenWidth;
		// Scales by the sizes stored before rotation, multiplying before dividing so integer
		// division truncates once: savedY 900 with width 1080 and height 1845 gives 972000/1845 =
		// 526. savedX uses the inverse ratio.
		savedY = savedY * screenWidth/screenHeight;

		//Update orientation.
		orientation = getResources().getConfiguration().orientation;
		// This builder is not applied, but it edits the same params object that getLayoutParams
		// hands the next builder, whose apply pushes the moved position.
		createLayoutBuilder().setPosition(savedX, savedY);
		createLayoutBuilder().apply();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		//Interrupt animator.
		running = false;
		// Wakes the thread from its sleep so it exits without waiting out the 16 ms.
		animator.interrupt();
		animator = null;

		// The view is not attached again, so its sensors stop for good.
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
		{
			// Removes this listener from both sensors in one call.
			sensorManager.unregisterListener(this);
		}

		SharedPreferences statusPreferences = activity.getSharedPreferences("level_visibility_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor statusEditor = statusPreferences.edit();
		statusEditor.putBoolean("level_visibility_status", false);
		statusEditor.apply();

		// Updates App shortcut on app launcher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
		{
			ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
			final String ID = "persistent_notifications";
			final String SHORT_LABEL = activity.getString(LibResources.Strings.shortcut_label_short_show);
			final String LONG_LABEL = activity.getString(LibResources.Strings.shortcut_label_long_show);
			int SHORTCUT_ICON = LibResources.Drawable.ic_stat;
			final ShortcutInfo dynamicShortcut = new ShortcutInfo.Builder(activity, ID)
				.setShortLabel(SHORT_LABEL)
				.setLongLabel(LONG_LABEL)
				.setIcon(Icon.createWithResource(activity, SHORTCUT_ICON))
				.setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, activity, ShortcutShow.class))
				.build();
			if (shortcutManager != null)
			{
				shortcutManager.updateShortcuts(Collections.singletonList(dynamicShortcut));
				shortcutManager.reportShortcutUsed(ID);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Read before the pinch check so the start size is the current window size.
		WindowParams params = getLayoutParams();

		// Any first touch on an inactive level asks the activity to select it.
		if (event.getAction() == MotionEvent.ACTION_DOWN && activity.getActiveLevel() != this)
		{
			activity.selectLevel(levelIndex);
		}

		// initiate the pinch zoom values
		if (event.getPointerCount() >= 2 && Bits.isSet(flags, Flags.ALLOW_PINCH_ZOOM) && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
		{
			// Reset per gesture: scale restarts at 1 and -1 marks that no distance has been
			// measured yet.
			gestureState.scale = 1.0;
			gestureState.lastDistance = -1;
			gestureState.startWidth = params.width;
			gestureState.startHeight = params.height;
			// Returning true takes the rest of the gesture from the children, so the moves arrive
			// in onTouchEvent.
			return true;
		}

		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Each reading replaces its array with a clone of the event values.
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				gravity = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagnetic = event.values.clone();
				break;
			default:
				break;
		}
		// Both are set to null after use, so a new angle is computed only once a fresh reading of
		// each sensor has arrived.
		if (geomagnetic != null && gravity != null)
		{
			float[] rotationMatrix = new float[9];
			float[] inclinationMatrix = new float[9];
			float[] remappedMatrix = new float[9];
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
			// Swaps the device Y axis for Z before extracting angles; the third angle, converted
			// below, is the one drawn.
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
			SensorManager.getOrientation(remappedMatrix, rotationAngles);
			// radians to degrees
			pitch = rotationAngles[2] * 57.29578f;
			geomagnetic = null;
			gravity = null;
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		// Outside touches are handled here and still fall through to the pinch code below.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
		{
			// a touch outside hides this level if it is the active one
			if (activity.getActiveLevel() == this)
			{
				activity.hideLevel(this);
			}
			// The activity hears of the outside touch whether or not the level was hidden.
			activity.interceptTouch(levelIndex, this, this, event);
		}

		if (event.getPointerCount() >= 2 && Bits.isSet(flags, Flags.ALLOW_PINCH_ZOOM))
		{
			float x1 = event.getX(0);
			float y1 = event.getY(0);
			float x2 = event.getX(1);
			float y2 = event.getY(1);

			// Euclidean distance between the first two pointers.
			double dist = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));

			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
			{
				// First move of a gesture: the distance becomes its own reference, so the scale
				// keeps its current value.
				if (gestureState.lastDistance == -1)
				{
					gestureState.lastDistance = dist;
				}
				// Scale multiplies ratios of successive distances. Example: from 200 to 260 pixels
				// the scale goes from 1 to 1.3, so a 400x300 start becomes 520x390.
				gestureState.scale *= dist / gestureState.lastDistance;
				gestureState.lastDistance = dist;

				// The centre pivot keeps the window's centre in place while the size changes.
				createLayoutBuilder()
					.setPivot(0.5f, 0.5f)
					.setSize((int) (gestureState.startWidth * gestureState.scale), (int) (gestureState.startHeight * gestureState.scale))
					.apply();
			}
			// Called for every multi-pointer event, not only moves.
			activity.onPinch(levelIndex, this, this, event);
		}
		// Always claims the event so later events of the gesture keep arriving.
		return true;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// Other LayoutParams types are dropped, which keeps the cast in getLayoutParams valid.
		if (params instanceof WindowParams)
		{
			super.setLayoutParams(params);
		}
	}

	/**
	 * Builder class used for incremental changes to the layout parameters of the overlay level.
	 */
	public class LayoutBuilder
	{
		/**
		 * The view's own params object, not a copy, so edits show in the view at once; apply()
		 * hands it to the activity and then sets it to null.
		 */
		WindowParams params;
		/**
		 * Fractions of width and height: 0, 0 is the top-left corner, 0.5, 0.5 the centre.
		 */
		float pivotX, pivotY;
		private SharedPreferences prefs;
		private boolean autoSave;
		private SharedPreferences.Editor editor;

		LayoutBuilder()
		{
			this.params = getLayoutParams();
			this.pivotX = this.pivotY = 0f;
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			autoSave = prefs.getBoolean("preference_key_save_size_auto", false);
		}

		/**
		 * Sets the point that will be fixed when the size changes.
		 */
		LayoutBuilder setPivot(float x, float y)
		{
			this.pivotX = x;
			this.pivotY = y;
			return this;
		}

		public LayoutBuilder setSize(int width, int height)
		{
			// Moves the window afterwards so the pivot point stays where it was.
			return applySize(width, height, false);
		}

		private LayoutBuilder applySize(int width, int height, boolean dontMove)
		{
			if (params != null)
			{
				int oldWidth = params.width;
				int oldHeight = params.height;

				// Integer.MIN_VALUE leaves that dimension as it is.
				if (width != Integer.MIN_VALUE)
				{
					params.width = width;
				}
				if (height != Integer.MIN_VALUE)
				{
					params.height = height;
				}

				int maxWidth = params.maxWidth;
				int maxHeight = params.maxHeight;

				// Screen size can only lower the maximum. Example: a maximum of 2000 on a
				// 1080-wide screen becomes 1080.
				if (Bits.isSet(flags, Flags.CLAMP_TO_SCREEN))
				{
					maxWidth = Math.min(maxWidth, screenWidth);
					maxHeight = Math.min(maxHeight, screenHeight);
				}

				// ensure that the new size is never less than minimum or more than maximum
				params.width = Math.min(Math.max(params.width, params.minWidth), maxWidth);
				// Minimum applies first, then maximum, so the maximum wins if they conflict.
				// Example: width 1500 with min 200 and max 1080 becomes 1080; width 100 becomes
				// 200.
				params.height = Math.min(Math.max(params.height, params.minHeight), maxHeight);

				// if user wants to keep the aspect ratio then do that (provided it doesn't break the
				// minimum or maximum constraints)
				if (Bits.isSet(flags, Flags.KEEP_ASPECT_RATIO))
				{
					// Both candidates come from the clamped sizes. Example: ratio 2.0, width 500,
					// height 300 gives newHeight 250 and newWidth 600.
					int newHeight = (int) (params.width / gestureState.aspectRatio);
					int newWidth = (int) (params.height * gestureState.aspectRatio);

					// Height is adjusted when the result fits the params' own min and max height;
					// otherwise width is fitted to height with no further clamp.
					if (newHeight >= params.minHeight && newHeight <= params.maxHeight)
					{
						params.height = newHeight;
					}
					else
					{
						params.width = newWidth;
					}
				}

				if (!dontMove)
				{
					// Passes the old pivot point; applyPosition subtracts the new size times the
					// pivot. Example: x 100, old width 400, pivot 0.5 gives 300; new width 600
					// then yields x 0.
					setPosition((int) (params.x + (oldWidth * pivotX)), (int) (params.y + (oldHeight * pivotY)));
				}
			}
			// When the auto-save preference is false, each size change writes the width under the
			// size preference key.
			if (!autoSave)
			{
				editor = prefs.edit();
				editor.putInt("preference_key_size_auto", params.width);
				editor.apply();
			}
			return this;
		}

		@SuppressLint("RtlHardcoded")
		private LayoutBuilder applyPosition(int x, int y, boolean dontCheckBounds)
		{
			// Stored before the pivot offset is applied, and also when a coordinate is the
			// MIN_VALUE sentinel.
			savedX = x;
			savedY = y;

			if (x != Integer.MIN_VALUE)
			{
				// Example: x 600, width 400, pivot 0.5 gives params.x 400.
				params.x = (int) (x - params.width * pivotX);
			}

			if (y != Integer.MIN_VALUE)
			{
				params.y = (int) (y - params.height * pivotY);
			}

			// refresh the screen size available to the layout
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			// Refreshed here so clamping and onConfigurationChanged use the current screen size.
			screenHeight = (int) (metrics.heightPixels - 25 * metrics.density);
			screenWidth = metrics.widthPixels;

			// make sure the level view is within the window borders
			if (Bits.isSet(flags, Flags.CLAMP_TO_SCREEN))
			{
				// Keeps the window on screen: with screen width 1080 and width 400, x stays within
				// 0 to 680.
				params.x = Math.min(Math.max(params.x, 0), screenWidth  - params.width);
				params.y = Math.min(Math.max(params.y, 0), screenHeight - params.height);
			}

			return this;
		}

		/**
		 * Sets the position of the level view on the screen.
		 *
		 * Coordinate system used by the WindowManager has the origin (0, 0) at the top-left corner of
		 * the screen.
		 *
		 * @param x X coordinate of the pivot point (top-left corner of the view's rectangle by default)
		 * @param y Y coordinate of the pivot point (top-left corner of the view's rectangle by default)
		 * @return this
		 */
		public LayoutBuilder setPosition(int x, int y)
		{
			return applyPosition(x, y, false);
		}

		/**
		 * Applies the changes to the layout params and updates the view's position and size on the
		 * screen. You must call this method at the end (e.g. when all the changes were specified) in
		 * order for definitions to take effect.
		 */
		public void apply()
		{
			if (params != null)
			{
				// Pushes the edited params to the window through the activity; clearing the
				// reference makes later apply() calls do nothing.
				activity.applyParams(levelIndex, params);
				params = null;
			}
		}
	}
}
