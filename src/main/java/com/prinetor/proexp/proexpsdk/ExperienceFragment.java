/*
 * Shows a full-screen preview image whose layout comes from a LayoutProvider. The provider is set
 * by create, by a host activity that implements LayoutProvider, or else built lazily with empty
 * callbacks. The root view's views are wired in loadViews through onRootViewCreated, then
 * onViewCreated runs updateViews. That loads the thumbnail named by the activity's intent into the
 * image and passes its URL to the provider. Tapping the image, or dragging it vertically by more
 * than 40 pixels, closes the screen through the activity's back press.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class ExperienceFragment extends BaseFragment {
    public enum Mode{
        PREVIEW(1);
        private final int value;
        Mode(int val) {
            value = val;
        }
        /**
         * Linear scan over the values; any unknown number falls back to PREVIEW, so get(7) returns
         * PREVIEW just as get(1) does.
         */
        public static Mode get(int val){
            for(Mode mode : Mode.values()){
                if(mode.value == val)
                    return mode;
            }
            return PREVIEW;
        }
        public int getValue() { return value; }
    }
    /**
     * getLayout picks the layout resource to inflate, onViewLoaded runs once the image and its
     * listeners are set, and onPreViewUpdated receives the root view and the resolved thumbnail
     * URL after the image load is requested.
     */
    public interface LayoutProvider{
        int getLayout();
        void onViewLoaded(View view);
        void onPreViewUpdated(View view, String thumbUrl);
    }
    private ImageView imageView;
    private Mode mode = Mode.PREVIEW;
    /**
     * Held weakly; the default provider created in getLayoutProvider is also kept in
     * defaultLayoutProvider.
     */
    private WeakReference<LayoutProvider> layoutProvider;
    /**
     * Keeps the default provider, or the one given to create, alive: the weak reference alone
     * would let it be collected.
     */
    private LayoutProvider defaultLayoutProvider;

    @Override
    protected void onRootViewCreated(ViewGroup viewGroup, Bundle savedInstanceState) {
        // init views here
        loadViews();
    }

    @Override
    protected int getLayoutId() {
        // The provider's layout id decides which layout this fragment shows, so a custom provider
        // must be in place before the view is built.
        return getLayoutProvider().getLayout();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateViews uses imageView, which loadViews assigns from onRootViewCreated.
        updateViews();
    }

    public static ExperienceFragment create(LayoutProvider layoutProvider){
        return create(Mode.PREVIEW, layoutProvider);
    }

    public static ExperienceFragment create(Mode mode){
        return create(mode, null);
    }

    public ExperienceFragment() {
        // Required empty public constructor
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is held only through the weak reference; defaultLayoutProvider keeps
        // whatever provider was stored before.
        if(context instanceof LayoutProvider){
            setLayoutProvider((LayoutProvider) context);
        }
    }
    public LayoutProvider getLayoutProvider() {
        // Built only when no provider was set or setLayoutProvider(null) cleared it; the default
        // shows experience_fragment_layout and ignores both callbacks.
        if(layoutProvider == null){
            LayoutProvider provider = new LayoutProvider() {
                @Override
                public int getLayout() {
                    return R.layout.experience_fragment_layout;
                }

                @Override
                public void onViewLoaded(View view) {}

                @Override
                public void onPreViewUpdated(View view, String thumbUrl) {}
            };
            defaultLayoutProvider = provider;
            layoutProvider = new WeakReference<>(provider);
        }
        // Can return null once a provider set by the host is collected.
        return layoutProvider.get();
    }
    public void setMode(Mode mode){
        this.mode = mode;
    }

    public static ExperienceFragment create(Mode mode, LayoutProvider layoutProvider){
        ExperienceFragment fragment = new ExperienceFragment();
        fragment.setMode(mode);
        fragment.setLayoutProvider(layoutProvider);
        // Also kept strongly so a provider passed here outlives the weak reference; create(Mode)
        // passes null, which leaves the lazy default to getLayoutProvider.
        fragment.defaultLayoutProvider = layoutProvider;
        return fragment;
    }

    public void setLayoutProvider(LayoutProvider layoutProvider) {
        // A null clears the reference, so the next getLayoutProvider call builds the default
        // provider again.
        if(layoutProvider == null){
            this.layoutProvider = null;
        }else {
            this.layoutProvider = new WeakReference<LayoutProvider>(layoutProvider);
        }
    }
    private void updateViews(){
        if(mode == Mode.PREVIEW){
            // The thumbnail path comes from the host activity's intent extra and is turned into a
            // URL by ProExpInstance.toProExpUrl; Picasso loads it into imageView, and the provider
            // receives the same URL.
            String reward_thumb = getActivity().getIntent().getStringExtra("ProExpInstance_reward_thumb");
            Picasso.with(getActivity()).load(ProExpInstance.toProExpUrl(getActivity(), reward_thumb)).into(imageView);
            layoutProvider.get().onPreViewUpdated(rootView, ProExpInstance.toProExpUrl(getActivity(), reward_thumb));
        }
    }
    private void loadViews(){
        imageView = (ImageView) rootView.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == Mode.PREVIEW){
                    close();
                }
            }
        });
        // DOWN records the touch y and the image's y, MOVE shifts the image by the finger's
        // travel, UP closes when the last move was more than 40 px from the start. For example, a
        // start at 100 and a last move at 150 gives 50 and closes. Returning false lets the
        // image's click handling run as well.
        if(mode == Mode.PREVIEW){
            imageView.setOnTouchListener(new View.OnTouchListener() {
                public float startY;
                public float curY;
                public float imageViewY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            startY = event.getY();
                            imageViewY = imageView.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float deltaTouchView = Math.abs(startY - curY);
                            if(deltaTouchView > 40){
                                close();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            curY = event.getY();
                            float deltaTouch = curY - startY;
                            imageView.setY(imageViewY + deltaTouch);
                            break;
                    }
                    return false;
                }
            });
        }
        // Called after the image and its listeners are set up, so the provider sees a fully wired
        // root view.
        layoutProvider.get().onViewLoaded(rootView);
    }
    private void close(){
        getActivity().onBackPressed();
    }

    @Override
    protected boolean transition() {
        return false;
    }
}
