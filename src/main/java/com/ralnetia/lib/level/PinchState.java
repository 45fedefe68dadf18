/*
 * Holds the mutable state of one pinch gesture in public fields, with no logic of its own;
 * whatever follows the pinch sets and reads them between moves.
 */
package com.ralnetia.lib.level;

/**
 * State of a pinch zoom gesture on an overlay level.
 */
public class PinchState
{
	/**
	 * Width over height of the level's default layout parameters.
	 */
	public float aspectRatio;

	/**
	 * Current distance between the two pointers over their distance at the first move.
	 */
	public double scale;

	/**
	 * Distance between the two pointers at the previous move, -1 before the first move.
	 */
	public double lastDistance;

	/**
	 * Size of the level when the gesture started.
	 */
	public int startWidth;
	public int startHeight;
}
