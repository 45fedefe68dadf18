package com.ralnetia.lib.flags;

/**
 * Flags used to configure provided overlay level via {@link com.ralnetia.lib.LevelActivity#getFlags(int)}.
 * Each flag is a distinct bit, so they can be combined.
 */
public class Flags
{
	/**
	 * Each constant takes the next bit in declaration order during static initialization, so
	 * reordering or inserting a constant changes the value of every later one. An int holds 32
	 * bits; a 33rd shift wraps back to 1.
	 */
	private static int nextBit = 0;

	/**
	 * Set if the level will use the system window decorators layout.
	 */
	public static final int USE_SYSTEM_DECORATIONS = 1 << nextBit++;

	/**
	 * Second declared flag, so 1 << 1 = 2; USE_SYSTEM_DECORATIONS is 1 and SHOW_TICKS is 4.
	 */
	public static final int SHOW_GRID = 1 << nextBit++;

	public static final int SHOW_TICKS = 1 << nextBit++;

	public static final int VIBRATE_ON_LEVEL = 1 << nextBit++;

	public static final int KEEP_SCREEN_ON = 1 << nextBit++;

	/**
	 * Set if the overlay level size and position should be adjusted if it goes outside of the screen.
	 */
	public static final int CLAMP_TO_SCREEN = 1 << nextBit++;

	/**
	 * Set if the overlay level will keep the aspect ratio of its default layout parameters.
	 */
	public static final int KEEP_ASPECT_RATIO = 1 << nextBit++;

	/**
	 * Set if overlay level size will change with pinch zoom gestures.
	 */
	public static final int ALLOW_PINCH_ZOOM = 1 << nextBit++;

	/**
	 * Set if the lock state of the overlay can NOT be changed.
	 */
	public static final int LOCKABLE = 1 << nextBit++;

	/**
	 * Set if overlay will keep its background when it gets unlocked.
	 */
	public static final int KEEP_BACKGROUND = 1 << nextBit++;

	/**
	 * If not set, all children of the overlay level are traversed after the layout is attached.
	 */
	public static final int APPLY_TO_CHILDREN = 1 << nextBit++;

	/**
	 * If not set, {@link com.ralnetia.lib.level.LevelView#prepareLayout(android.view.View)} is
	 * called after the layout is attached.
	 */
	public static final int USE_PREPARE_LAYOUT = 1 << nextBit++;

	/**
	 * Set if the overlay level offers no control that closes it.
	 */
	public static final int CLOSE_DISABLED = 1 << nextBit++;

	/**
	 * Set if the overlay level offers no control that resizes it.
	 */
	public static final int RESIZE_DISABLED = 1 << nextBit++;

	/**
	 * Set if dragging the body of the overlay level moves it.
	 */
	public static final int BODY_MOVE_ENABLED = 1 << nextBit++;

	/**
	 * Set if touching the overlay level should bring it in front of the other overlay levels.
	 */
	public static final int BRING_TO_FRONT_ON_TOUCH = 1 << nextBit++;
}
