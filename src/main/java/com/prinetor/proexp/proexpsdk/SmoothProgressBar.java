/*
 * Animates changes to a ProgressBar's progress. Ordinary setProgress calls go to one ValueAnimator
 * that moves from the current progress to the new value over duration milliseconds. Each frame of
 * that animation writes its value through the base class, and setNonSmoothProgress stops any
 * running animation and sets the value at once. The animator is made on the first smooth update
 * and reused after that.
 */
package com.prinetor.proexp.proexpsdk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar implements ValueAnimator.AnimatorUpdateListener {
    /**
     * The single animator shared by smooth updates and by the cancel in setNonSmoothProgress; it
     * stays null until the first setProgress call.
     */
    private ValueAnimator valueAnimator;
    /**
     * Length of each transition in milliseconds. It is read each time an animation starts, so
     * setDuration changes only the next transition and not one already running.
     */
    private long duration = 300;

    public SmoothProgressBar(Context context) {
        super(context);
        init();
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmoothProgressBar(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SmoothProgressBar(Context context, AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {

    }

    /**
     * Sends every ordinary progress update through the animation, even from callers that know
     * nothing of this class. Until the animation ends, getProgress returns values between the old
     * and new progress.
     */
    @Override
    public synchronized void setProgress(int progress) {
        setSmoothProgress(progress);
    }

    public void setNonSmoothProgress(int progress) {
        // A running animation would otherwise overwrite the jump with its next frames.
        if (valueAnimator != null) valueAnimator.cancel();
        super.setProgress(progress);
    }

    /**
     * The start value is the progress at the moment of the call, so a new target in mid-animation
     * carries on from where the bar is. For example, at 40 on the way to 80, a call with 10 moves
     * 40 to 10.
     */
    private void setSmoothProgress(int progress) {
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofInt(getProgress(), progress);
            valueAnimator.addUpdateListener(this);
        } else {
            valueAnimator.setIntValues(getProgress(), progress);
        }
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }


    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // ofInt produces Integer values, so the cast unboxes them. Calling super avoids this
        // class's setProgress, which would start a new animation on every frame.
        int animatedValue = (int) animation.getAnimatedValue();
        super.setProgress(animatedValue);
    }
}
