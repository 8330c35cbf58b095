package com.drarivex.game.talent.playalong.buzzer;

import android.view.animation.Interpolator;

/**
 * Swings back and forth the given number of times with a shrinking amplitude: a sine wave damped
 * linearly from full size at the start to nothing at the end, so the animation finishes where it
 * began.
 */
public class DampedCycleInterpolator implements Interpolator
{
    private final float mCycles;

    /**
     * @param cycles number of full swings over the animation, e.g. 3
     */
    public DampedCycleInterpolator(float cycles)
    {
        mCycles = cycles;
    }

    @Override
    public float getInterpolation(float input)
    {
        // Both factors are 0 at input 0; the damping factor is 0 at input 1.
        return (float) (Math.sin(2 * Math.PI * mCycles * input) * (1f - input));
    }
}
