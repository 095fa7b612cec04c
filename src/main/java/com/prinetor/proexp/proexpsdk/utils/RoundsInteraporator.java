package com.prinetor.proexp.proexpsdk.utils;

import android.view.animation.Interpolator;

public class RoundsInteraporator implements Interpolator {

    private final int cycles;

    public RoundsInteraporator(int cycles) {
        this.cycles = cycles;
    }

    @Override
    public float getInterpolation(float v) {
        // DEG2RAD converts degrees to radians, so the curve goes |sin| from 0 to peak and
        // back once per cycle. For example, with 2 cycles, v=0.25 gives 1 and v=0.5 gives 0.
        return (float) Math.abs(Math.sin((180 * cycles * v) * Tools.DEG2RAD));
    }
}
