/*
 * Idle screen. While shown, its icon slowly grows for five minutes, and a tap or a return from
 * pause plays an exit animation before finishing the activity. The pause time is kept in
 * datePaused and survives recreation through the saved state, and onResume uses it to choose
 * between idling and exiting.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.prinetor.proexp.proexpsdk.utils.RoundsInteraporator;
import com.prinetor.proexp.proexpsdk.utils.Tools;

public class IdleFragment extends BaseFragment implements View.OnClickListener {
    private String DATE_PAUSED = "DATE_PAUSED";
    private long datePaused;
    private View icon;

    @Override
    protected void onRootViewCreated(ViewGroup viewGroup, Bundle savedInstanceState) {
        // init views here
        rootView.setOnClickListener(this);
        // The layout may lack an icon; exit then animates the whole root view.
        icon = viewGroup.findViewById(R.id.icon);
        if(savedInstanceState != null) {
            datePaused = savedInstanceState.getLong(DATE_PAUSED, 0);
        }
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(DATE_PAUSED, datePaused);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.idle_layout;
    }

    @Override
    public void onClick(View v) {
        exit();
    }
    /**
     * Any running icon animation is ended first so the exit grows and fades from the icon's
     * current state. The activity is finished only if the fragment is still attached when the
     * animation ends.
     */
    private void exit(){
        if(icon != null)
            Tools.endAnimations(icon);
        (icon == null ? rootView : icon).animate()
                .scaleX(1.25f)
                .scaleY(1.25f)
                .alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null){
                    getActivity().finish();
                }
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // The timestamp marks that the screen has been left, so the next onResume exits instead of
        // idling.
        datePaused = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Zero only on a first resume; any earlier pause, including one restored from saved state,
        // leads to exit. The reset afterwards keeps the next resume from inheriting the value.
        if(datePaused > 0){
            exit();
        }else {
            idle();
        }
        datePaused = 0;
    }
    private void idle(){
        if(icon != null) {
            Tools.endAnimations(icon);
            // 5 * 1000 * 60 is 300000 ms, so the icon takes five minutes to reach 1.25 times its
            // size.
            icon.animate()
                    .setDuration(5 * 1000 * 60)
                    .scaleY(1.25f)
                    .scaleX(1.25f)
                    .setInterpolator(new RoundsInteraporator(5 * 60));
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
