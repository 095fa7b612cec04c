package com.prinetor.proexp.proexpsdk;

import android.view.animation.Interpolator;

/**
 * Interpolator that repeats the full 0..1 range once per item, so an animation loops through
 * the items in a circular pattern.
 */
public class CircularInterporator implements Interpolator
{
	float mFull;

	public CircularInterporator(int items)
	{
		// For 4 items mFull is 0.25, so input 0.3 maps to 0.2; items must not be 0.
		mFull = 1f / items;
	}

	@Override
	public float getInterpolation(float v)
	{
		return (v % mFull) / mFull;
	}
}
