/*
 * Runs an image-recognition AR scanner screen: it walks the user through startup checks, fetches
 * the manifest of experiences and caches their media, starts the Vuforia camera and tracker, and
 * plays an experience when its image target is seen. Startup is a chain of asynchronous steps.
 * Each version check, permission grant or registration result calls initialize(StepsInit) again,
 * and each finished stage sets a bit in progressBit that drives the progress bar and fades the
 * loading cover. Vuforia calls back into the do...Trackers methods and onInitARDone, which builds
 * the GL view and VideoPlaybackRenderer; the renderer and its players then report tracking,
 * playback and ticks back here. Playback events feed reports, reward counts stored through
 * ProExpDataContext, banners and dialogs, and an idle timer opens the idle activity when nothing
 * is tracked.
 */
package com.prinetor.proexp.proexpsdk;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinetor.proexp.proexpsdk.ProExpDialogFragment.ButtonType;
import com.prinetor.proexp.proexpsdk.ProExpDialogFragment.DialogListener;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;
import com.prinetor.proexp.proexpsdk.utils.RoundsInteraporator;
import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.squareup.picasso.Picasso;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**A fragment with an AR scanner
 * Tapping a banner opens its link (if available for the banner)
 */
@SuppressLint("ClickableViewAccessibility")
public class ScannerFragment extends BaseFragment implements SampleApplicationControl,
        SampleInterfaces.SampleAppMenuInterface, SampleInterfaces.ExperienceContext,
        SampleInterfaces.ExperienceListener, VideoPlaybackRenderer.VideoTickListner, Interfaces.IProgress {

    /**
     * View model that downloads local copies of the content of every experience whose target sets
     * embed_content, and publishes overall progress from 0 to 1 through a LiveData. The fragment
     * obtains it with ViewModelProviders, so the instance is kept per fragment and the same
     * progress LiveData object is returned on later calls.
     */
    public static class LoadCacheContent extends AndroidViewModel implements Interfaces.IProgress {
        public LoadCacheContent(@NonNull Application application) {
            super(application);
        }

        /**
         * Created on the first loadFiles call and reused afterwards; each run starts by publishing
         * 0.
         */
        private MutableLiveData<Float> progress;
        /**
         * Resets progress to 0 and hands the work to Tools.dispatchBackToMain: run performs the
         * downloads and done then marks the last file complete so the value reaches 1. With no
         * embedded experiences the list is empty and onProgressUpdate publishes 1 directly.
         */
        public MutableLiveData<Float> loadFiles(final Experience[] experiences){
            if(progress == null){
                progress = new MutableLiveData<>();
            }
            progress.setValue(0.0f);
            Tools.dispatchBackToMain(new Tools.IBFJob() {
                @Override
                public void run() {
                    _loadFiles(experiences);
                }
                @Override
                public void done() {
                    // Pointing at the last file with value 1 gives (n-1)/n + 1/n, which is full
                    // progress; for an empty list the index becomes -1 but onProgressUpdate does
                    // not use it then.
                    fileIndex = loadList.size() - 1;
                    onProgressUpdate(1);
                }
            });
            return progress;
        }

        /**
         * Collects the experiences whose target sets embed_content, then downloads every content
         * item of each one in order. fileIndex tracks the experience being worked on so download
         * callbacks can place their partial progress within the whole.
         */
        private void _loadFiles(Experience[] experiences){
            loadList = new ArrayList<>();
            for(Experience e : experiences){
                if(e.getTarget().isEmbed_content()){
                    loadList.add(e);
                }
            }
            for(int i = 0; i < loadList.size(); i++){
                fileIndex = i;
                for(Target.TargetContent tc : loadList.get(i).getTarget().getContents()){
                    // The download reports its own partial progress to this object. On failure the
                    // message is logged and the content keeps no local file path; on success the
                    // cached file's absolute path is stored on the content.
                    Interfaces.IResult<File> result = ProExpInstance.downloadCacheFile(this.getApplication(), tc.getNetContent(), 0, this);
                    if(!result.isOk()){
                        ProExpApp.error(result.getMessage());
                    }else{
                        tc.setFileContent(result.getData().getAbsolutePath());
                    }
                }
                // Publishes i/n for the current index with value 0; the next experience's partial
                // updates then continue from there.
                onProgressUpdate(0);
            }
        }
        /**
         * Index into loadList of the experience being downloaded; read by onProgressUpdate to
         * weight partial progress.
         */
        private int fileIndex;
        private ArrayList<Experience> loadList;

        /**
         * Maps a fraction within one experience to overall progress: each of n entries weighs 1/n,
         * so the result is index/n + value/n. Example with 4 entries, index 2 and value 0.5:
         * 2*0.25 + 0.25*0.5 = 0.625. The update is posted to the main thread because
         * LiveData.setValue must be called there.
         */
        @Override
        public void onProgressUpdate(final float value) {
            // The file is taken now; the loop may be on a later one when this runs.
            final int index = fileIndex;
            Tools.dispatchToMain(new Runnable() {
                @Override
                public void run() {
                    if(loadList.size() > 0){
                        float fileWeight = 1/(float)loadList.size();
                        float factor = index * fileWeight + fileWeight * value;
                        progress.setValue(factor);
                    }else{
                        progress.setValue(1.0f);
                    }
                }
            });
        }
    }

    /**Interface allowing other components to hook the scanner fragment*/
    public interface IScannerListener{
        /**
         * Called once the manifest is read, with the current Fest, just before the AR session
         * starts.
         */
        void onManifest(Fest fest);
        /**
         * Called when AR initialization finishes, whether it succeeded or failed.
         */
        void onAR();
        /**
         * Called from updateOverlayUI each time the overlays are updated, with whether content is
         * loaded, an experience is tracked and the loading cover has finished fading.
         */
        void onUpdateOverlay(boolean isLoaded, boolean hasTarget, boolean isReady);
    }

    /**
     * Lets the host activity supply its own loading cover and overlays; any method that returns
     * null falls back to the built-in layout inflated in loadMe.
     */
    public interface LayoutProvider{
        ViewGroup getLoadingLayout(LayoutInflater inflater, ViewGroup root);
        ViewGroup getNoTrackingOverlay(LayoutInflater inflater, ViewGroup root);
        ViewGroup getTrackingOverlay(LayoutInflater inflater, ViewGroup root);
        /**
         * Called at the end of loadMe, after all three views are added and the buttons are wired.
         */
        void onViewAdded(ViewGroup rootView);
    }


    /**
     * Bundle keys shared by onSaveInstanceState and prepop.
     */
    private static final String FEST_VERSION = "ProExpInstance.manifestVersionId";
    private static final String FRAME_FORMAT = "ProExpInstance.FrameFormat";
    private static final String PAUSE_DATE = "PAUSE_DATE";
    private static final String RENDERER_ERROR_BOX = "ProExpInstance_RendererErrorFragment";
    private static final String SCANNER_FRAGMENT_DIALOG = "ProExpInstance.ScannerFragmentDialog";

    /**
     * Request code passed to requestAllPerms and matched in onRequestPermissionsResult.
     */
    private static final int ALL_PERMS_REQUEST = 1000;
    /**
     * Upper bound on experience players handed to the renderer for preloading in requestPreload.
     */
    private static final int MAX_PRELOAD_COUNT = 3;
    private static final int UNLOCK_REWARDS_SECONDS = 5;

    /**
     * Banner timing: a banner grows in over 700 ms, stays 15,000 ms and fades out over 300 ms; the
     * stay-tuned banner shown on reward unlock stays 2,000 ms.
     */
    private static final long BANNER_STAY_IN_MILLIS = 15*1000;
    private static final long BANNER_ANIM_IN_MILLIS = 700;
    private static final long BANNER_ANIM_OUT_MILLIS = 300;
    private static final long STAYTUNED_SHOW = 2*1000;

    /**
     * Loading stages, each a single bit in progressBit plus a weight in the overall percentage.
     * The weights sum to 121, so CACHING_END alone is 75 of 121. ERROR has id -1, which has every
     * bit set; CACHING_START and NONE have id 0 and weight 0, so they add nothing to the bar.
     */
    private enum Progress{
        ERROR(-1, 0),
        ARSTART(1, 5),
        ARINIT(2, 5),
        MANIFEST(4, 10),
        DATAFILE(8, 20),
        GLVIEW(16, 1),
        DATASET(32, 5),
        CACHING_START(0,0),
        CACHING_END(256,75),
        NONE(0, 0);

        final private int id;
        final private float weight;

        Progress(int id, float weight) {
            this.id = id;
            this.weight = weight;
        }

        /**
         * True when every bit of the step's id is set; any field below 1, including the -1 error
         * state, yields false.
         */
        static boolean hasProgress(int progressBit, Progress progress){
            if(progressBit < 1){
                return false;
            }
            return (progressBit & progress.id) == progress.id;
        }

        /**
         * ORs the step's bit into the field; from 0 this is just the step's id, e.g. 0, then
         * MANIFEST (4), then DATAFILE (8) gives 12.
         */
        static int addProgress(int progressBit, Progress p){
            if(progressBit == 0){
                return p.id;
            }else{
                return (progressBit | p.id);
            }
        }

        // 0 - 100%
        static int getProgress(int progressBit){

            // Sums the weights of the steps whose bits are all present; id-0 steps always match
            // but weigh nothing. Example: field 12 (MANIFEST and DATAFILE) gives 10+20 = 30 of
            // 121, and floor(24.79) = 24. With the error value -1 every step matches and the
            // result is 100.
            Progress[] steps = Progress.values();
            float totalWeight = 0;
            float completedWeight = 0;

            for (Progress s : steps) {
                totalWeight += s.weight;
                if ((s.id & progressBit) == s.id) {
                    completedWeight += s.weight;
                }
            }
            return (int) Math.floor(100*completedWeight/totalWeight);
        }
    }

    /**
     * Ordered entry points for initialize: starting at a step means that step counts as done, and
     * only the checks after it run.
     */
    private enum StepsInit {
        START(0), GOOGLEPLAY(1), VERSION(2),PERMS(3),
        DATA(4);

        final int value;

        StepsInit(int value) {
            this.value = value;
        }
    }


    // Maximum number of image targets tracked at once
    private final static int maxSimultaneousImageTargets = 1;
    /**
     * Bundle key for suppressTargetClick.
     */
    private static final String SUPPRESS_TARGET_CLICK = "suppress_target_click";

    private RelativeLayout mUILayout;

    private ViewGroup loadingLayout;
    private ViewGroup noTrackingOverlay;
    private ViewGroup trackingOverlay;

    private TextView recordingText;
    private View recordingIcon;

    private ImageView bannerView;

    /**
     * Idle timeouts used with setTimeout: 300,000 ms (5 minutes) on a fresh start, 120,000 ms (2
     * minutes) after tracking is lost or on resume from a pause.
     */
    private final long TIMEOUT_LONG = 5 * 60 * 1000;
    private final long TIMEOUT_SHORT = 2 * 60 * 1000;

    private boolean suppressTargetClick = false;
    private String removeBannerThreadId;

    private ProgressBar progressBar;

    /**
     * Bit field of completed Progress steps; -1 after an error, which blocks every later step.
     */
    private int progressBit;
    /**
     * True once cached content has finished loading; gates the loading cover and both overlays.
     */
    private boolean loaded;
    /**
     * True once the loading cover has faded out after loading; cleared again on pause.
     */
    private boolean uiready;

    /**
     * Camera frame format handed to the AR session; 0 means unset and is read as 1 by
     * getFrameFormat.
     */
    private int frameFormat;

    private Boolean flash = null;
    private boolean flashOn;

    private final Object dataSetVersionLock = new Object();
    private String dataSetVersion = null;
    /**
     * Set when the data set version from ProExpInstance differs from the one last loaded into the
     * tracker; consumed once by onVuforiaUpdate.
     */
    private boolean mustUpdateDataSet;
    /**
     * Fest version seen when the manifest arrived; onResume reloads when the current version no
     * longer matches.
     */
    private long myFestVersion;

    /**
     * One reused runnable that opens the idle activity, so setTimeout can cancel it by identity.
     */
    private Runnable timeoutHandler;

    /**
     * Id of the last tracked experience, so dialogs are dismissed only when a different experience
     * is tracked.
     */
    private int lastExpId;
    private ExperiencePlayer trackedPlayer;
    /**
     * Armed on track start; whichever of onVideoTick or the ENDED status handles the last item's
     * end first clears it, so the end actions for that item run once.
     */
    private boolean willExecuteEndActions;
    SampleApplicationSession vuforiaAppSession;
    /**
     * Rewards from the last successful unlock; notified at the end of the experience while
     * notifyUnlockedRewards is set.
     */
    private Reward[] unlockedRewards;


    private ExperienceControlMediaView playerMediaController;

    private Fest mFest = null;
    private IScannerListener scannerListener;

    private TextView txtInfo;

    private boolean notifyUnlockedRewards;

    private ProExpDialogFragment.DialogListener exitClickDialogHandler;
    private SampleApplicationGLView mGlView;
    private VideoPlaybackRenderer mRenderer;

    private ValueAnimator mValueAnimator;

    /**
     * Set in onPause when an AR session exists; onResume uses it to choose the short timeout and
     * to check for a newer fest.
     */
    private boolean arpaused;
    /**
     * Makes requestPreload act only once per fragment instance.
     */
    private boolean mPreloaded;
    private boolean mReturningFromFullScreen = false;

    // Set once Vuforia has been initialized
    boolean mARInitialized = false;
    private boolean arStopped = false;
    DataSet proExpDataSet = null;
    private boolean mPlayFullscreenVideo = false;

    private Runnable hideTxtInfo;

    private Experience[] experiences;

    private LayoutProvider layoutProvider;
    private boolean dataSetReady;

    /**
     * Restores saved values before loadMe builds the UI and starts the initialization chain, which
     * later reads frameFormat when AR starts.
     */
    @Override
    protected void onRootViewCreated(ViewGroup rootView, Bundle savedInstanceState) {
        prepop(savedInstanceState);
        loadMe();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scanner_fragment;
    }

    /**
     * Keys that are absent fall back to false, 0L and 0; a frame format of 0 becomes 1 in
     * getFrameFormat.
     */
    private void prepop(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            suppressTargetClick = savedInstanceState.getBoolean(SUPPRESS_TARGET_CLICK, false);
            myFestVersion = savedInstanceState.getLong(FEST_VERSION);
            frameFormat = savedInstanceState.getInt(FRAME_FORMAT);
        }
    }

    /**
     * Compares target names exactly and case-sensitively; returns null when nothing matches or no
     * fest is loaded yet.
     */
    public Experience getExperienceByName(String ipName){
        for(Experience exp : getExperiences()){
            if(exp.getTarget().getName().equals(ipName)){
                return exp;
            }
        }
        return null;
    }

    /**
     * Reads the experiences from the fest once and caches them; before a fest arrives it returns a
     * new empty array and caches nothing.
     */
    public Experience[] getExperiences() {
        if(mFest == null){
            return new Experience[0];
        }
        if(experiences == null){
            experiences = mFest.getExperiences();
        }
        return experiences;
    }

    public void setFrameFormat(int frameFormat){
        this.frameFormat = frameFormat;
    }

    /**
     * Treats 0 as unset and stores 1 as the default.
     */
    public int getFrameFormat(){
        if(frameFormat == 0){
            frameFormat = 1;
        }
        return frameFormat;
    }

    /**
     * Takes a fraction from 0 to 1 and shows it on the 0-100 bar, e.g. 0.625 becomes 62. The
     * caching observer calls this while files download.
     */
    @Override
    public void onProgressUpdate(float value) {
        if(progressBar != null) {
            progressBar.setProgress((int)(value * 100));
        }
    }

    /**
     * Also refreshes the cover and overlays, since both depend on loaded.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        updateLoadingUI();
    }

    public ExperiencePlayer getExperiencePlayer() {
        return trackedPlayer;
    }

    private void tell(int stringId){
        tell(getString(stringId));
    }

    private static final int CMD_BACK = -1;
    private static final int CMD_FULLSCREEN_VIDEO = 1;

    /**
     * Shows the text for the default 3,000 ms.
     */
    private void tell(String s) {
        tell(s, 3000);
    }

    private void tell(int strId, long timeoutMS){
        tell(getString(strId),timeoutMS);
    }

    /**
     * Uses the R.id.info view, or builds and adds a centred 20sp TextView with 15dp margins when
     * the layout has none. A null string hides it at once. Otherwise any pending hide is cancelled
     * and a new one scheduled, so the latest message gets its full time; a timeout of 0 or less
     * keeps the text until the next call.
     */
    private void tell(String s, long timeoutMS){
        if(txtInfo == null ){
            txtInfo = (TextView)rootView.findViewById(R.id.info);
        }
        if(txtInfo == null){
            txtInfo = new TextView(getContext());
            int padding = Tools.dpToPx(15);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
            rp.setMargins(padding, padding, padding, padding);
            txtInfo.setLayoutParams(rp);
            txtInfo.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtInfo.setTextColor(getResources().getColor(R.color.infoTextColor));
            txtInfo.setTextSize(20);
            rootView.addView(txtInfo);
        }
        if(s == null){
            txtInfo.setVisibility(View.GONE);
            return;
        }
        txtInfo.setVisibility(View.VISIBLE);
        txtInfo.bringToFront();
        txtInfo.setText(s);
        if(hideTxtInfo != null){
            txtInfo.removeCallbacks(hideTxtInfo);
        }
        if(timeoutMS > 0){
            txtInfo.postDelayed(getHideTxtInfo(), timeoutMS);
        }
    }

    /**
     * Opens the media display activity for a file through the cover animation of
     * startActivityWithUI.
     */
    public void onMediaDisplay(String filename){
        Intent intent = new Intent(getContext(), ProExpInstance.getMediaDisplayActivity());
        intent.putExtra(MediaDisplayFragment.FILENAME, filename);
        startActivityWithUI(intent);
    }

    /**
     * Hides the title on the loading cover, fades the cover to full opacity over 250 ms and starts
     * the activity only when that animation ends, so the camera view is covered during the switch.
     */
    public void startActivityWithUI(final Intent intent) {
        View logo = loadingLayout.findViewById(R.id.title);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        };
        updateCoverUI(true, 1, task);
    }

    /**
     * Lazily creates one shared hide runnable so tell can cancel it with removeCallbacks.
     */
    public Runnable getHideTxtInfo() {
        if(hideTxtInfo == null){
            hideTxtInfo = new Runnable() {
                @Override
                public void run() {
                    txtInfo.setVisibility(View.GONE);
                }
            };
        }
        return hideTxtInfo;
    }

    /**
     * playTime selects the mode: positive runs a countdown of that many ms, 0 shows the done text
     * with the icon reset and disabled, negative hides both views. Running animations are ended
     * first so a new call does not overlap an old one.
     */
    public void setIsRecording(long playTime){

        if(recordingIcon != null) {
            Tools.endAnimations(recordingIcon);
        }
        if(recordingText != null) {
            Tools.endAnimations(recordingText);
        }

        if (playTime > 0) {
            if(recordingIcon != null) {
                // Two pulses per second: 3,000 ms gives 6 rounds for the icon.
                int rounds = (int) (playTime * 2 / 1000);
                recordingIcon.setEnabled(true);
                recordingIcon.setVisibility(View.VISIBLE);
                recordingIcon.setAlpha(.1f);
                recordingIcon.setScaleY(0.9f);
                recordingIcon.setScaleX(0.9f);
                recordingIcon.animate().setDuration(playTime).alpha(1).scaleX(1.1f).scaleY(1.1f).setInterpolator(new RoundsInteraporator(rounds));
            }
            if(recordingText != null) {
                // One text cycle per whole second: 3,000 ms gives 3, and 2,500 ms gives 2 after
                // truncation.
                int roundsTime = (int) (playTime / 1000);
                recordingText.setVisibility(View.VISIBLE);
                recordingText.setAlpha(.9f);
                recordingText.animate().setDuration(playTime).alpha(1).setInterpolator(new RecordingTextCycleInterporator(playTime, roundsTime));
            }
        } else if (playTime == 0) {
            if(recordingText != null) {
                recordingText.setText(getString(R.string.recording_done));
            }
            if(recordingIcon != null) {
                recordingIcon.setEnabled(false);
                recordingIcon.setAlpha(1);
                recordingIcon.setScaleX(1);
                recordingIcon.setScaleY(1);
            }
        } else if (playTime < 0) {
            if(recordingText != null) {
                recordingText.setVisibility(View.GONE);
            }
            if(recordingIcon != null) {
                recordingIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Interpolator that rewrites the recording text with the seconds left each time the animator
     * samples it, then uses RoundsInteraporator for the curve.
     */
    private class RecordingTextCycleInterporator extends RoundsInteraporator{

        private final float seconds;

        public RecordingTextCycleInterporator(long playTime, int rounds) {
            super(rounds);
            // Total play time in seconds, e.g. 3,000 ms becomes 3.0.
            seconds = playTime/1000f;
        }

        @Override
        public float getInterpolation(float percent) {
            updateRecordingText(percent);
            return super.getInterpolation(percent);
        }

        @SuppressLint("DefaultLocale")
        private void updateRecordingText(float percent) {
            // Shows remaining whole seconds: with 3.0 s at 50% the value is 1.5, which %.0f rounds
            // half-up to 2.
            recordingText.setText(String.format("%.0f", seconds * (1 - percent)));
        }

    }

    /**
     * Lazily created listener that finishes the host activity on any button; used by the
     * missing-permissions dialog.
     */
    public DialogListener getExitClickDialogHandler(){
        if(exitClickDialogHandler == null) {
            exitClickDialogHandler = new DialogListener() {
                @Override
                public void onClick(ButtonType result) {
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                }
            };
        }
        return exitClickDialogHandler;
    }

    public void setSuppressTargetClick(boolean suppressTargetClick) {
        this.suppressTargetClick = suppressTargetClick;
    }


    /**
     * The frame format is saved only when positive; when the key is absent prepop reads 0, which
     * getFrameFormat turns into 1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SUPPRESS_TARGET_CLICK, suppressTargetClick);
        outState.putLong(FEST_VERSION, myFestVersion);
        if (frameFormat > 0) {
            outState.putInt(FRAME_FORMAT, frameFormat);
        }
    }

    /**
     * Reports the experience start. When rewards are granted at start and the experience has one,
     * the reward's view count is stored first and the unlock runs only after that write completes.
     */
    @Override
    public void onExperiencePlayStart(final ExperiencePlayer player) {
        final Experience exp = player.getExperience();
        ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.Experience, ProExpInstance.FestEvent.Started, exp.getId(), exp));

        if (ProExpInstance.isRewardAtStart() && player.getExperience().getReward() != null) {
            addNewReward(player.getExperience().getReward(), new Interfaces.ICallBack() {
                @Override
                public void onDone(Response reward) {
                    unlockRewards(exp);
                }
            });
        }
    }

    /**
     * Any status other than PLAYING hides the banner, so banners show only while media plays.
     * READY reports a start only for media never viewed, PLAYING shows the media's banner and
     * ENDED runs the end actions.
     */
    @Override
    public void onVideoStatus(ExperiencePlayer player, VideoPlayerHelper.MEDIA_STATE status) {
        Experience.IVideoContainer vc = player.getMovie();
        Experience exp = player.getExperience();

        if(status != VideoPlayerHelper.MEDIA_STATE.PLAYING){
            _hideBanner();
        }

        switch (status){
            case READY:
                if (vc.getViewCount() == 0) {
                    ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(vc.getObjectType(), ProExpInstance.FestEvent.Started, vc.getId(), vc));
                }
                break;
            case PLAYING:
                showBanner(vc.getBanner());
                break;
            case ENDED:
                // The last item's end is counted once: by the tick near its end or by this.
                if(player.last()) {
                    // Skips when onVideoTick already ran the end actions; otherwise disarms so a
                    // later tick does not run them again.
                    if(!willExecuteEndActions) break;
                    willExecuteEndActions = false;
                }
                experiencePlayEnd(player);
                break;
            default:
                break;
        }
    }

    /**
     * Shows renderer errors in an OK-only dialog.
     */
    @Override
    public void onRendererError(String errorString) {
        ProExpDialogFragment fragment = getDialogBox().setText(errorString)
                .setButtons(ButtonType.OK);
        fragment.show(getFragmentManager(), RENDERER_ERROR_BOX);
    }


    /**
     * Counts a view on the finished media, stores and unlocks its reward when it has one, and
     * sends the Finished report only on the first view, when the count has just become 1. Called
     * from the ENDED status and from the near-end tick.
     */
    private void experiencePlayEnd(final ExperiencePlayer expPlayer){
        Experience.IVideoContainer container = expPlayer.getMovie();
        container.addViewCount();
        final Reward reward = container.getReward();
        if(reward != null){
            addNewReward(reward, new Interfaces.ICallBack() {
                @Override
                public void onDone(Response res) {
                    if (!res.ok()) {
                        setError(res.getMessage());
                    } else {
                        unlockRewards(expPlayer.getExperience());
                    }
                }
            });
        }

        if(container.getViewCount() == 1){
            ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(container.getObjectType(), ProExpInstance.FestEvent.Finished, container.getId(), container));
        }
    }

    @Override
    public void onExperiencePlayEnd(final ExperiencePlayer player) {
        // Notifications for rewards unlocked during playback are sent at the end of the
        // experience, not at unlock time, once for each unlock.
        if(notifyUnlockedRewards && unlockedRewards != null && unlockedRewards.length > 0) {
            notifyUnlockedRewards = false;
            sendRewardsNotifications(unlockedRewards);
        }

        final int pid = player.getExperience().getId();
        final Experience exp = player.getExperience();

        // The first statement counts a view of this experience in rewardExps; the second
        // recomputes, for every reward that contains it, how many of its experiences have been
        // viewed at least once. Example: a reward with three experiences, two of them with
        // viewCount above 0, gets experienceViewCount 2.
        ProExpDataContext dc = new ProExpDataContext(getActivity());
        dc.execSQLAsync("UPDATE rewardExps SET viewCount=viewCount+1 WHERE id=?", null, pid);
        dc.execSQLAsync("UPDATE rewards SET experienceViewCount=(SELECT COUNT(*) FROM rewardExps e WHERE e.viewCount>0 AND e.rewardId=rewards.id ) " +
                "WHERE rewards.id IN (SELECT DISTINCT rewardId FROM rewardExps WHERE id=?)", null, pid);

        ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.Experience, ProExpInstance.FestEvent.Finished, exp.getId(), exp));
        ProExpInstance.addRewardPoints(getActivity(), exp.getId());
    }

    /**
     * Shows the failing media name in a long toast; skipped when the fragment is no longer
     * attached.
     */
    @Override
    public void onExperienceMediaFail(String mediaName) {
        if(getContext() == null){
            return;
        }
        Toast.makeText(getContext(), mediaName, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the UI: a black, front-most UI layout that forwards touch-downs to the renderer, then
     * the loading cover, the no-tracking overlay and the tracking overlay, each from the
     * LayoutProvider or from the built-in layout when it returns null. It then finds the banner
     * and recording views, hides the progress bar and starts the initialization chain.
     */
    private void loadMe(){

        mUILayout = (RelativeLayout) rootView.findViewById(R.id.UILayout);
        // Stays black until onInitARDone makes it transparent over the camera view.
        mUILayout.setBackgroundColor(Color.BLACK);
        mUILayout.bringToFront();
        mUILayout.setOnTouchListener(mUILayout_Touch());

        LayoutInflater inflater = LayoutInflater.from(getContext());


        if(layoutProvider != null){
            loadingLayout = layoutProvider.getLoadingLayout(inflater, mUILayout);
            noTrackingOverlay = layoutProvider.getNoTrackingOverlay(inflater, mUILayout);
            trackingOverlay = layoutProvider.getTrackingOverlay(inflater, mUILayout);
        }

        if(loadingLayout == null) {
            // Inflated against rootView only for layout params; attachToRoot is false because each
            // view is added to mUILayout.
            loadingLayout = (ViewGroup) inflater.inflate(R.layout.scanner_loading_layout, rootView, false);
        }
        mUILayout.addView(loadingLayout);

        if(noTrackingOverlay == null) {
            noTrackingOverlay = (ViewGroup) inflater.inflate(R.layout.scanner_notrack_overlay_layout, rootView, false);
        }
        mUILayout.addView(noTrackingOverlay);

        if(trackingOverlay == null) {
            trackingOverlay = (ViewGroup) inflater.inflate(R.layout.scanner_tracking_layout, rootView, false);
        }
        mUILayout.addView(trackingOverlay);

        bannerView = (ImageView) rootView.findViewById(R.id.banner);
        recordingIcon = rootView.findViewById(R.id.recordingIcon);
        recordingText = (TextView) rootView.findViewById(R.id.recordingText);

        // When the layout has no R.id.banner, the banner methods work on a new ImageView that is
        // not added to any layout, so they need no null checks.
        if(bannerView == null){
            ProExpApp.warn("LAKB - No banner view found in tracking layout. Please add R.id.banner in the tracking layout!");
            bannerView = new ImageView(getContext());
        }
        bannerView.setMaxHeight(30);
        bannerView.setOnClickListener(bannerView_Click());

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Starts transparent; addProgress fades it in after 750 ms. Adding NONE sets no bit but
        // draws the 0% state and the cover.
        progressBar.setAlpha(0);
        addProgress(Progress.NONE);

        initialize(StepsInit.START);
        wireUpLayoutButtons();

        if(layoutProvider != null){
            layoutProvider.onViewAdded(rootView);
        }
    }


    /**
     * Both buttons are optional, and each is shown unless the visible-fields map sets its view id
     * to false. Settings opens through the cover animation; the light button toggles the flash and
     * marks itself selected when the flash is on.
     */
    private void wireUpLayoutButtons(){
        View settings = rootView.findViewById(R.id.btnSettings);
        View flash = rootView.findViewById(R.id.btnLight);
        if(settings != null) {
            settings.setVisibility(ProExpInstance.getVisibleFields().get(settings.getId(), true) ? View.VISIBLE : View.GONE);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityWithUI(new Intent(getActivity(), ProExpInstance.getSettingsActivity()));
                }
            });
        }
        if(flash != null) {
            flash.setVisibility(ProExpInstance.getVisibleFields().get(flash.getId(), true) ? View.VISIBLE : View.GONE);
            flash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(ProExpInstance.toggleFlash(getActivity()));
                }
            });
        }
    }

    /**
     * Returns a handler that opens the settings activity through the cover animation.
     */
    private View.OnClickListener btnSettings_Click(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithUI(new Intent(getActivity(), ProExpInstance.getSettingsActivity()));
            }
        };
    }

    /**
     * Passes only ACTION_DOWN to the renderer for its click handling, and returns false so the
     * event is not consumed here.
     */
    private View.OnTouchListener mUILayout_Touch(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               if(event.getAction() == MotionEvent.ACTION_DOWN) {
                   if(mRenderer != null) {
                       mRenderer.handleClickEvent(event);
                   }
               }
                return false;
            }
        };
    }

    /**
     * Continues from the PERMS step once camera, audio and storage-read access are all granted;
     * otherwise shows a non-cancelable dialog whose button finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == ALL_PERMS_REQUEST){
            if(getMissingPerms(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE) == null){
                initialize(StepsInit.PERMS);
            }else{
                getDialogBox().setCanCancel(false).setButtons(ButtonType.OK)
                        .setText(getString(R.string.missingPermissions))
                        .setDialogListener(getExitClickDialogHandler())
                        .show(getFragmentManager(), "MISSING_PERMISSIONS");
            }
        }
    }

    /**
     * The host context may implement IScannerListener and LayoutProvider; loadMe reads the
     * provider, and onAttach runs before the fragment's view is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IScannerListener){
            scannerListener = (IScannerListener)context;
        }
        if(context instanceof LayoutProvider){
            layoutProvider = (LayoutProvider)context;
        }
    }

    /**
     * Runs each startup check that comes after startStep: Google Play services, the app version
     * and permissions, then demo registration, then ProExpInstance.init. Each asynchronous check
     * returns early, and its callback later calls initialize again: checkVersion at VERSION, the
     * permission result at PERMS and the registration result at START.
     */
    private void initialize(StepsInit startStep) {
        if(startStep.value < StepsInit.GOOGLEPLAY.value) {
            // make sure Google Play services are installed
            if(!Tools.isPlayServicesAvaible(getActivity())){
                return;
            }
            startStep = StepsInit.GOOGLEPLAY;
        }

        if(startStep.value < StepsInit.VERSION.value) {
            // checkVersion returns false while its network check is pending; its callback
            // re-enters at VERSION.
            if (!checkVersion()) {
                return;
            }
        }
        if(startStep.value < StepsInit.PERMS.value) {
            // A false return stops the chain here; onRequestPermissionsResult resumes it at PERMS
            // once the needed permissions are granted.
            if(!requestAllPerms(ALL_PERMS_REQUEST,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}))
            {
                return;
            }
        }

        // When verification asks for registration, the register activity opens with request code
        // 1040, and onActivityResult restarts from START on success.
        if(ProExpInstance.getVerifyDemos().verify(getContext())){
            Intent intent = new Intent(getActivity(), ProExpInstance.getRegisterActivity());
            startActivityForResult(intent, 1040);
            return;
        }

        ProExpInstance.init(getActivity(), new ProExpInstance.InitCallBack() {

            // Manifest ready: keep its version for the check in onResume and start the AR session
            // while the data file loads.
            @Override
            public void onManifest() {
                myFestVersion = ProExpInstance.getFestVersion();
                if(scannerListener != null) {
                    scannerListener.onManifest(ProExpInstance.currentFest());
                }
                startAR();
            }

            @Override
            public void onDone(Response response) {
                // Ignores the result once the fragment is no longer attached to an activity.
                if(isAdded() == false){
                    // not attached
                    return;
                }
                if (!response.ok()) {
                    ProExpApp.error("net1 - could not connect: %s", response.getMessage());
                    progressError(R.string.couldNotConnect);
                    return;
                }

                addProgress(Progress.MANIFEST);

                loadDataFile();
            }
        });
    }

    /**
     * Fetches the Fest and keeps it, and flags a tracker data set swap when the stored data set
     * version differs from the one last loaded. It then records DATAFILE, tries the preload (which
     * also needs the renderer) and starts caching content. On failure the error view's click
     * restarts the whole chain from START.
     */
    private void loadDataFile(){

        ProExpInstance.getFest(getActivity(), new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                if(!response.ok()){
                    setError(R.string.couldNotConnect, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initialize(StepsInit.START);
                        }
                    });
                }else{
                    mFest = (Fest)response.getData();
                    String versionId = ProExpInstance.getDataSetVersion(getActivity());
                    // dataSetVersion stays null until doLoadTrackersData loads fest.xml, so a
                    // fetch before that always flags an update; onVuforiaUpdate swaps only when a
                    // data set is active.
                    if(!versionId.equals(dataSetVersion)){
                        mustUpdateDataSet = true;
                    }
                    addProgress(Progress.DATAFILE);
                    requestPreload("loadDataFile()");
                    loadCacheContent();
                }
            }
        });
    }

    /**
     * Preloads once, and only when both the renderer and the fest exist. It is called from
     * loadDataFile and from initApplicationAR, so whichever of the two finishes second triggers
     * it, and synchronized keeps both from passing the check together. Example: five experiences
     * with prepare_content on indices 0, 2, 3 and 4 give players for 2, 3 and 4 in that order. The
     * flag is set even when no experience qualifies.
     */
    private synchronized void requestPreload(String from) {
        if(mPreloaded == false && mRenderer != null && mFest != null){

            // prepare up to MAX_PRELOAD_COUNT of the last experiences, keeping their order
            List<ExperiencePlayer> lst = new ArrayList<>();
            Experience[] exps = getExperiences();
            for(int i = exps.length; i > 0 && lst.size() < MAX_PRELOAD_COUNT; i--){
                Experience e = exps[i - 1];
                if(e.getTarget().isPrepare_content()){
                    ExperiencePlayer ep = createExperiencePlayer(e);
                    lst.add(0, ep);
                }
            }
            if(lst.size() > 0){
                mRenderer.preload(lst.toArray(new ExperiencePlayer[0]), false);
            }
            mPreloaded = true;
        }
    }

    /**
     * Starts LoadCacheContent for the current experiences and observes its progress, with this
     * fragment as lifecycle owner. Values below 1 drive the progress bar; reaching 1 records
     * CACHING_END and marks the fragment loaded, which fades out the cover.
     */
    private void loadCacheContent(){

        LoadCacheContent lc = ViewModelProviders.of(this).get(LoadCacheContent.class);
        lc.loadFiles(this.getExperiences())
                .observe(this, new Observer<Float>() {
                    @Override
                    public void onChanged(@Nullable Float progress) {
                        if(progress < 1){
                            onProgressUpdate(progress);
                        }else {
                            addProgress(Progress.CACHING_END);
                            setLoaded(true);
                        }
                    }
                });
    }

    /**
     * The banner's tag holds its link URL; a tap opens it when present and hides the banner either
     * way.
     */
    private View.OnClickListener bannerView_Click(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getTag() != null){
                    openLinkUrl((String)view.getTag());
                }
                _hideBanner();
            }
        };
    }


    /**
     * Opens the URL in a viewer only when Tools.isUrl accepts it, and returns whether an activity
     * was started.
     */
    private boolean openLinkUrl(String url) {
        if(Tools.isUrl(url)){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    /**
     * Creates a new AR session with this fragment as its control callback and the saved frame
     * format; the session reports back through the SampleApplicationControl methods, ending in
     * onInitARDone.
     */
    private void startAR(){
        vuforiaAppSession = new SampleApplicationSession(this);
        vuforiaAppSession.setFrameFormat(getFrameFormat());
        vuforiaAppSession.initAR(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * After a pause it fades in and refreshes overlays and controller, resumes AR and arms the
     * short idle timeout; a fresh start arms the long one instead. A missing fest or a changed
     * fest version triggers reload. arpaused is cleared before updateLoadingUI, since
     * updateOverlayUI keeps both overlays hidden while it is set.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(arpaused){
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            updateUI();
        }

        if(vuforiaAppSession != null){
            resumeAR();
        }
        setTimeout(arpaused ? TIMEOUT_SHORT : TIMEOUT_LONG);
        mReturningFromFullScreen = false;

        if(arpaused){
            if (mFest == null || ProExpInstance.getFestVersion() != myFestVersion) {
                reload(false);
            }
        }

        arpaused = false;
        updateLoadingUI();

    }


    /**
     * Resumes the Vuforia session and logs any failure, then shows and resumes the GL view if it
     * exists.
     */
    protected void resumeAR(){
        // Resume Vuforia
        try {
            vuforiaAppSession.resumeAR();
        } catch (SampleApplicationException e) {
            ProExpApp.error(e.getString());
        }

        // Resume the GL view:
        if (mGlView != null) {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }
    }

    protected VideoPlaybackRenderer getRenderer(){
        return mRenderer;
    }

    /**
     * Request 1 returns from full-screen video: orientation goes back to portrait and an OK result
     * sets mReturningFromFullScreen. Request 1040 is the registration screen: OK restarts
     * initialization, and any other result ends in the error dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (resultCode == Activity.RESULT_OK) {
                data.getStringExtra("movieName");
                mReturningFromFullScreen = true;
            }
        }else if(requestCode == 1040){
            if(resultCode == Activity.RESULT_OK){
                initialize(StepsInit.START);
            }else{
                progressError(R.string.must_select_demo);
            }
        }
    }


    /**
     * Passes configuration changes on to the AR session when one exists.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        ProExpApp.info("onConfigurationChanged");
        super.onConfigurationChanged(config);
        if(vuforiaAppSession != null){
            vuforiaAppSession.onConfigurationChanged();
        }
    }


    /**
     * Stops recording and cancels the idle timer first, turns the flash off, pauses the scanner,
     * then hides the overlays and the info text. arpaused is set only when an AR session exists.
     */
    @Override
    public void onPause() {
        ProExpApp.info("life1 - Pausing");

        if(mRenderer != null) {
            mRenderer.stopRecording();
        }

        setTimeout(0);
        super.onPause();
        ProExpInstance.setFlash(getActivity(), false);
        if(vuforiaAppSession != null) {
            pauseScanner();
            arpaused = true;
        }

        uiready = false;
        updateOverlayUI(false);

        tell(null, 0);
    }

    protected SampleApplicationGLView getGlView(){
        return mGlView;
    }

    /**
     * Hides and pauses the GL view and the renderer before pausing Vuforia; session failures are
     * logged.
     */
    protected void pauseScanner(){
        if (mGlView != null) {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }
        if (mRenderer != null) {
            mRenderer.onPause();
        }
        mReturningFromFullScreen = false;
        try {
            if(vuforiaAppSession != null) {
                vuforiaAppSession.pauseAR();
            }
        } catch (SampleApplicationException e) {
            ProExpApp.error(e.getString());
        }
    }

    /**
     * Tears down the renderer, drops the fest and stops AR, logging any exception so destruction
     * can finish.
     */
    @Override
    public void onDestroy()
    {
        ProExpApp.info("Destroying");
        super.onDestroy();
        if(vuforiaAppSession != null) {
            if (mRenderer != null) {
                mRenderer.onDestroy();
            }

            mFest = null;
            try {
                vuforiaAppSession.stopAR();
            } catch (SampleApplicationException e) {
                ProExpApp.error(e.getString());
            }
            catch (Exception e){
                ProExpApp.error(e.getMessage());
            }
        }

        System.gc();
    }

    /**
     * Cover opacity follows the remaining progress: at 24% the cover fades to 0.76. While content
     * is not loaded the cover stays and the bar shows. Once loaded the cover fades out and its end
     * action hides it, sets uiready and refreshes the overlays. The last updateOverlayUI runs at
     * once, before that fade ends.
     */
    private void updateLoadingUI(){

        float logoFadeOut = Progress.getProgress(progressBit);
        logoFadeOut = 1-(logoFadeOut/100);

        progressBar.setVisibility( loaded ? View.GONE: View.VISIBLE);

        updateCoverUI(!loaded, logoFadeOut, new Runnable() {
            @Override
            public void run() {

                if(loaded) {
                    loadingLayout.setVisibility(View.GONE);
                    uiready = true;
                    updateOverlayUI(true);
                }
            }
        });

        updateOverlayUI(true);
    }

    /**
     * Makes the cover visible and front-most, then animates it. With show it fades to logoFadeOut
     * in 250 ms and runs task at the end. Otherwise it waits 250 ms, fades to 0 over 1,000 ms,
     * hides the cover and runs task, and shrinks a visible logo with an AnticipateInterpolator,
     * which pulls back before moving.
     */
    private void updateCoverUI(boolean show, float logoFadeOut, final Runnable task){
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.bringToFront();

        View logo = loadingLayout.findViewById(R.id.logo);

        if (show) {
            loadingLayout.setScaleX(1.0f);
            loadingLayout.setScaleY(1.0f);
            loadingLayout.animate().alpha(logoFadeOut).setDuration(250).withEndAction(task);
            if (logo != null) {
                logo.setScaleY(1);
                logo.setScaleX(1);
                logo.setAlpha(1);
            }
        } else {
            loadingLayout.animate().alpha(0.0f).setStartDelay(250).setDuration(1000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    if(task != null){
                        task.run();
                    }
                }
            });
            if (logo != null && logo.getVisibility() == View.VISIBLE) {
                logo.animate().scaleX(0).scaleY(0).setInterpolator(new AnticipateInterpolator(4)).setDuration(1000);
            }
        }
    }

    /**
     * Creates the GL view, transparent when Vuforia requires alpha, and gives it a
     * VideoPlaybackRenderer that sends ticks here. It then records GLVIEW and tries the preload,
     * now that a renderer exists.
     */
    private void initApplicationAR()
    {

        boolean isTransparent = Vuforia.requiresAlpha();
        mGlView = new SampleApplicationGLView(getActivity());
        mGlView.init(isTransparent, 16, 0);

        mRenderer = new VideoPlaybackRenderer(this, vuforiaAppSession);
        mRenderer.setOnTickListener(this);
        mGlView.setRenderer(mRenderer);

        addProgress(Progress.GLVIEW);
        requestPreload("initApplicationAR()");
    }

    /**
     * ERROR sets the field to -1 and returns, and once the field is -1 every later step is
     * ignored, so the bar freezes. Otherwise the bit is ORed in, the bar shows the new percentage
     * and fades in after 750 ms, and the cover is updated.
     */
    private void addProgress(Progress step){

        if(step.id < 0){
            progressBit = -1;
            return;
        }

        if(progressBit < 0){
            return;
        }

        progressBit = Progress.addProgress(progressBit, step);

        if(progressBar != null) {
            progressBar.setProgress(Progress.getProgress(progressBit));
            progressBar.animate().alpha(1).setStartDelay(750);
            progressBar.setVisibility( loaded ? View.GONE: View.VISIBLE);
        }

        updateLoadingUI();
    }

    /**
     * Creates Vuforia's object tracker and returns false when that fails.
     */
    @Override
    public boolean doInitTrackers() {

        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker;

        tracker = tManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null)
        {
            ProExpApp.error("Failed to initialize ObjectTracker.");
            return false;
        }

        return true;
    }

    /**
     * Reuses the data set object when one exists and creates it otherwise. The data set is
     * activated even when no file was loaded.
     */
    @Override
    public boolean doLoadTrackersData() {

        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker tracker = (ObjectTracker) tManager
                .getTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            ProExpApp.error("Failed to load tracking data set because the ObjectTracker has not been initialized.");
            return false;
        }

        if (proExpDataSet == null) {
            proExpDataSet = tracker.createDataSet();
        }

        if (proExpDataSet == null) {
            ProExpApp.error("Failed to create a new tracking data.");
            return false;
        }

        // getFileStreamPath resolves fest.xml in the app's private files directory; the load is
        // skipped when the file is not there. On a successful load the version is recorded, and
        // the DATASET step is posted to the UI thread, where the progress views are updated.
        File destFile = getContext().getFileStreamPath("fest.xml");
        if(destFile.exists()){
            dataSetVersion = ProExpInstance.getDataSetVersion(getActivity());
            if (!proExpDataSet.load("fest.xml", 0)) {
                ProExpApp.error("Failed to load data set." );
                return false;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDataSetReady(true);
                }
            });
        }

        if (!tracker.activateDataSet(proExpDataSet)) {
            ProExpApp.error("Failed to activate data set.");
            return false;
        }

        ProExpApp.info("Successfully loaded and activated data set.");
        return true;
    }

    /**
     * Marks the data set ready and records the DATASET step, which updates the bar and cover.
     */
    private void setDataSetReady(boolean ready) {
        dataSetReady = true;
        addProgress(Progress.DATASET);
    }

    /**
     * Starts the object tracker and applies the one-target limit through Vuforia.setHint; returns
     * false when no tracker exists.
     */
    @Override
    public boolean doStartTrackers()
    {
        boolean result = true;
        Tracker objectTracker = TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
        if (objectTracker != null) {
            objectTracker.start();
            Vuforia.setHint(0, maxSimultaneousImageTargets);
        }
        else
            result = false;

        return result;
    }

    /**
     * Stops the object tracker; returns false when none exists.
     */
    @Override
    public boolean doStopTrackers()
    {
        boolean result = true;

        Tracker objectTracker = TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
        if (objectTracker != null)
            objectTracker.stop();
        else
            result = false;

        return result;
    }

    /**
     * When the data set is active it is deactivated first, and a failed deactivation ends with an
     * error. Otherwise it is destroyed, with deactivation tried if destroy fails. The field is
     * cleared in every case, so the next load creates a new data set.
     */
    @Override
    public boolean doUnloadTrackersData() {
        // Indicate if the trackers were unloaded correctly
        boolean result = true;

        // Get the image tracker:
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker tracker = (ObjectTracker) tManager
                .getTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            ProExpApp.error("Failed to destroy the tracking data set because the ObjectTracker has not been initialized.");
            return false;
        }

        if (proExpDataSet != null)
        {
            if (tracker.getActiveDataSet() == proExpDataSet
                    && !tracker.deactivateDataSet(proExpDataSet))
            {
                ProExpApp.error("Failed to destroy the tracking data set StonesAndChips because the data set could not be deactivated.");
                result = false;
            } else if (!tracker.destroyDataSet(proExpDataSet) && !tracker.deactivateDataSet(proExpDataSet))
            {
                ProExpApp.error("Failed to destroy or deactivate the tracking data set StonesAndChips.");
                result = false;
            }

            proExpDataSet = null;
        }

        return result;
    }

    /**
     * Deinitializes the object tracker and always reports success.
     */
    @Override
    public boolean doDeinitTrackers()
    {
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ObjectTracker.getClassType());

        return true;
    }

    /**
     * On success it records ARINIT, builds the GL view and renderer, activates the renderer,
     * starts the default camera and records ARSTART. On failure it logs the error and shows the
     * error dialog.
     */
    @Override
    public void onInitARDone(SampleApplicationException e)
    {
        if (e == null)
        {
            addProgress(Progress.ARINIT);

            initApplicationAR();

            mRenderer.setActive(true);

            // The GL view goes under mUILayout, which is brought forward so the overlays stay on
            // top and made transparent so the camera image shows through.
            rootView.addView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mUILayout.bringToFront();

            mUILayout.setBackgroundColor(Color.TRANSPARENT);
            try
            {
                vuforiaAppSession.startAR(CameraDevice.CAMERA.CAMERA_DEFAULT);
            } catch (SampleApplicationException startException) {
                ProExpApp.error(startException.getString());
            }

            // Continuous autofocus is requested after the camera starts; failure only logs a
            // warning.
            boolean result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            addProgress(Progress.ARSTART);

            if (!result)
                ProExpApp.warn("Unable to enable continuous autofocus");



            mARInitialized = true;
            setTimeout(TIMEOUT_LONG);
        }
        else
        {
            ProExpApp.error(e.toString());
            showInitializationErrorMessage(e.getString());
        }
        // The listener is told in both the success and the failure case.
        if(scannerListener != null) {
            scannerListener.onAR();
        }
    }


    /**
     * Cancels any pending idle timer, then schedules a new one when timeoutMillis is positive, so
     * 0 only cancels. When it fires while the fragment is attached, the idle activity opens
     * through the cover animation.
     */
    private void setTimeout(long timeoutMillis){

        if(timeoutHandler != null){
            rootView.removeCallbacks(timeoutHandler);
        }

        if(timeoutMillis > 0){
            if(timeoutHandler == null) {
                timeoutHandler = new Runnable() {
                    @Override
                    public void run() {
                        if(getContext() != null) {
                            startActivityWithUI(new Intent(getContext(), ProExpInstance.getIdleActivity()));
                        }
                    }
                };
            }
            rootView.postDelayed(timeoutHandler, timeoutMillis );
        }
    }
    /**
     * Both overlays stay hidden until content is loaded, the scanner is not paused and AR is
     * initialized. Otherwise the listener is told the state, and the tracking overlay replaces the
     * no-tracking overlay when an experience is tracked, or the reverse. With animate the views
     * cross-fade: each becomes visible as its fade-in starts and gone when its fade-out ends.
     */
    protected void updateOverlayUI(boolean animate) {

        boolean hasTracking = loaded && trackedPlayer != null;

        if( !loaded || arpaused || !mARInitialized){
            noTrackingOverlay.setVisibility(View.GONE);
            trackingOverlay.setVisibility(View.GONE);
            return;
        }

        if(scannerListener != null){
            scannerListener.onUpdateOverlay(loaded, hasTracking, uiready);
        }

        if(hasTracking == false){
            if(animate) {
                noTrackingOverlay.animate().alpha(1).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        noTrackingOverlay.setVisibility(View.VISIBLE);
                    }
                });
                trackingOverlay.animate().alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        trackingOverlay.setVisibility(View.GONE);
                    }
                });
            }else {
                noTrackingOverlay.setVisibility(View.VISIBLE);
                trackingOverlay.setVisibility(View.GONE);
            }
        }else{
            if(animate) {
                noTrackingOverlay.animate().alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        noTrackingOverlay.setVisibility(View.GONE);
                    }
                });
                trackingOverlay.animate().alpha(1).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        trackingOverlay.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                noTrackingOverlay.setVisibility(View.GONE);
                trackingOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the error through progressError on the UI thread.
     */
    public void showInitializationErrorMessage(final String message)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressError(message);
            }
        });
    }

    private void progressError(int errorStringId){
        progressError(getString(errorStringId));
    }

    /**
     * Marks the error state, which freezes the progress, then calls exitAfterDialog with the error
     * title and the message.
     */
    private void progressError(String errorMessage){
        addProgress(Progress.ERROR);
        exitAfterDialog(R.string.error, errorMessage);
    }

    /**
     * Hook for subclasses, called on every Vuforia update after any data set swap; empty here.
     */
    protected void processVuforiaUpdate(State state){

    }

    /**
     * The flag is cleared before acting, so a swap is tried once per change. When no data set is
     * active the new one is not loaded and only a warning is logged.
     */
    @Override
    public void onVuforiaUpdate(State state)
    {

        if(mustUpdateDataSet){
            mustUpdateDataSet = false;

            ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance()
                    .getTracker(ObjectTracker.getClassType());

            DataSet activeDS = tracker == null ? null : tracker.getActiveDataSet(0);

            if(activeDS != null) {
                doUnloadTrackersData();
                doLoadTrackersData();
            }
            else{
                ProExpApp.warn("Did not swap datasets because no active ds exists...");
            }
        }

        processVuforiaUpdate(state);

    }

    /**
     * Handles CMD_BACK by finishing the activity; every command reports true.
     */
    @Override
    public boolean menuProcess(int command)
    {
        boolean result = true;
        switch(command)
        {
            case CMD_BACK:
                getActivity().finish();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * While armed, a tick within 5 units of the end of the last item runs the end actions early
     * and disarms, e.g. max 1000 and pos 995. The ENDED status then skips them for that item.
     */
    @Override
    public void onVideoTick(ExperiencePlayer expPlayer, int pos, int max) {
        if(willExecuteEndActions) {
            if (pos >= (max - 5)) {
                Experience exp = expPlayer.getExperience();
                if(expPlayer.last()) {
                    willExecuteEndActions = false;
                    experiencePlayEnd(expPlayer);
                }
            }
        }
    }

    /**
     * Uses the current time in ms as the session id for this unlock attempt. A failure shows an OK
     * dialog. When rewards unlock, a stay-tuned banner shows for 2,000 ms at 1.25 scale with
     * Started and Finished reports, each reward is reported, and the notification waits for
     * onExperiencePlayEnd. Otherwise lost rewards get a dialog naming the first one and are marked
     * lost; when nothing unlocked or was lost, scavengerHunt looks for incomplete rewards of this
     * session.
     */
    private void unlockRewards(final Experience experience) {
        final long unlockSessionId = new Date().getTime();
        ProExpInstance.unlockRewards(getActivity(), experience.getId(), unlockSessionId, new Reward.OnRewardUnlock() {
            public void onResult(Reward.UnlockResult result) {

                if(!result.ok()){
                    ProExpApp.error(result.error);
                    getDialogBox().setButtons(ButtonType.OK)
                            .setText(getString(R.string.unableToUnlockReward))
                            .setOKText(getString(R.string.ok))
                            .show(getFragmentManager(), SCANNER_FRAGMENT_DIALOG);
                }
                else {

                    unlockedRewards = result.rewards;

                    if (unlockedRewards.length > 0) {
                        Banner b = new Banner();

                        b.setDrawableId(R.drawable.staytuned);
                        ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.StayTuned, ProExpInstance.FestEvent.Started, experience.getId(), experience));
                        Banner exbanner = new Banner();
                        exbanner.setDrawableId(R.drawable.staytuned);
                        _showBanner(exbanner, STAYTUNED_SHOW, 1.25f, new Runnable() {
                            @Override
                            public void run() {
                               ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.StayTuned, ProExpInstance.FestEvent.Finished, experience.getId(), experience));
                            }
                        });

                        for(Reward r : unlockedRewards){
                            ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.Reward, ProExpInstance.FestEvent.Unlocked, r.getId(), r));
                        }

                        notifyUnlockedRewards = true;

                    } else if(result.losts.length > 0) {
                        getDialogBox()
                                .setOKText(getString(R.string.ok))
                                .setButtons(ButtonType.OK)
                                .setText(getString(R.string.sorryReward), getString(R.string.sorryLostReward)
                                        + "\n" + result.losts[0].getName())
                                .show(getFragmentManager(), SCANNER_FRAGMENT_DIALOG);
                        ProExpInstance.markLostRewards(getActivity(), result.losts, null);
                    }
                    else {
                        scavengerHunt(unlockSessionId);
                    }
                }
            }
        });
    }

    /**
     * Fetches incomplete rewards tied to the given unlock session; when any exist, a dialog offers
     * to open the first one. Errors are only logged.
     */
    private void scavengerHunt(long unlockSessionId){
        final ProExpDataContext pdc = new ProExpDataContext(getActivity());
        ProExpInstance.fetchRewards(getActivity(),
                new ProExpInstance.RewardsQuery().setFilter(ProExpInstance.Filter.INCOMPLETE).setSql("unlockSessionId=?").setArgs(unlockSessionId),
                new Interfaces.ICallBack() {
                    @Override
                    public void onDone(Response response) {
                        if(response.ok()){
                            final Reward[] incomplete = (Reward[])response.getData();
                            if(incomplete.length > 0){
                                getDialogBox()
                                        .setButtons(ButtonType.OK)
                                        .setText(getString(R.string.scavenger_hunt_start))
                                        .setOKText(getString(R.string.start))
                                        .setDialogListener(new DialogListener() {
                                            @Override
                                            public void onClick(ButtonType result) {
                                                if(result == ButtonType.OK){
                                                    ProExpInstance.startSingleRewardActivity(getActivity(), incomplete[0].getId());
                                                }
                                            }
                                        })
                                        .show(getFragmentManager(), SCANNER_FRAGMENT_DIALOG);
                            }
                        }
                        else{
                            ProExpApp.error(response.getMessage());
                        }
                    }
                });
    }

    /**
     * A tap on a tracked target opens its link only while the media plays and Tools.isUrl accepts
     * the link; returning false leaves the tap unhandled.
     */
    @Override
    public boolean onTargetClick(ExperiencePlayer player) {
        if(player.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING
                && player.getExperience().getTarget().getLink_url() != null
                && openLinkUrl(player.getExperience().getTarget().getLink_url()) ){
            return true;
        }
        return false;
    }

    /**
     * Finds the experience whose image target name matches, ignoring case, and returns a new
     * player for it. No match still reports success with a null player; an exception reports
     * failure with its message.
     */
    @Override
    public void onGetExperiencePlayer(final String imageTargetName, final ExperiencePlayerCallBack callBack) {
        try{
            for(Experience e : getExperiences()){
                if(e.getTarget().getImage_target_name().toLowerCase().equals(imageTargetName.toLowerCase())){
                    callBack.onExperience(imageTargetName, true, null, createExperiencePlayer(e));
                    return;
                }
            }
            callBack.onExperience(imageTargetName, true, null, null);
        }catch (Exception e){
           callBack.onExperience(imageTargetName, false, e.getMessage(), null);
           ProExpApp.error(e);
        }
    }

    /**
     * Dismisses dialogs only when a different experience is tracked, so finding the same target
     * again keeps them. Arms the end actions, cancels the idle timer and refreshes the overlays
     * and the controller.
     */
    @Override
    public void onExperienceTrackStart(ExperiencePlayer trackedPlayer) {
        ProExpApp.log("LAK1 - track start!");
        if(trackedPlayer.getExperience().getId() != lastExpId){
            dismissDialog();
            lastExpId = trackedPlayer.getExperience().getId();
        }
        this.trackedPlayer = trackedPlayer;
        willExecuteEndActions = true;

        setTimeout(0);
        updateUI();
    }

    private void updateUI() {
        updateOverlayUI(true);
        updateControllerUI(true);
    }

    private void updateControllerUI(boolean visible) {
        // The controller is hidden when visible is false or when the visible-fields map turns it
        // off.
        boolean show = visible && ProExpInstance.getVisibleFields().get(R.id.playerMediaController, true);
        // Finds the controller once in the tracking overlay and does nothing if it is absent. When
        // shown, it stays visible only while a player is tracked; the first time it is bound to
        // this fragment, and later calls refresh it.
        if(playerMediaController == null){
            playerMediaController = (ExperienceControlMediaView) trackingOverlay.findViewById(R.id.playerMediaController);
        }
        if(playerMediaController == null){
            return;
        }

        playerMediaController.setVisibility(show ? View.VISIBLE: View.GONE);
        if(!show){
            return;
        }

        if(trackedPlayer != null){
            playerMediaController.setVisibility(View.VISIBLE);
            if(playerMediaController.hasClient() == false) {
                playerMediaController.setScanner(this);
            }
            else{
                playerMediaController.update();
            }
        }else{
            playerMediaController.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the tracked player, switches to the no-tracking overlay, arms the 2-minute idle timer
     * and hides the recording indicator.
     */
    @Override
    public void onExperienceTrackEnd(ExperiencePlayer player) {
        trackedPlayer = null;
        updateUI();
        setTimeout(TIMEOUT_SHORT);
        setIsRecording(-1);
    }

    @Override
    public void onExperienceAnimDone(SampleInterfaces.ExperienceAnimation expAnimation) {

    }

    @Override
    public void onExperienceMediaSaved(String path) {

    }

    @Override
    public void onExperienceMediaCreated(Bitmap image) {

    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Every player gets this fragment as its experience listener, so its playback events arrive
     * here.
     */
    protected ExperiencePlayer createExperiencePlayer(Experience experience) {
        ExperiencePlayer ep = new  ExperiencePlayer(mRenderer, experience);
        ep.addExperienceListener(this);
        return ep;
    }

    /**
     * Needs at least one reward, since the first one's id and name are read. Sends a system
     * notification, marks each reward alerted and saves them with REPLACE. Unless the priority is
     * 1, a dialog names the single reward or says how many there are; OK opens that reward or the
     * rewards list.
     */
    private void sendRewardsNotifications(final Reward[] rewards) {

        {
            ProExpInstance.sendRewardsNotification(getActivity(), R.string.unlockedNewRewards, rewards);
            ProExpDataContext dc = new ProExpDataContext(getActivity());
            for(Reward r : rewards){
                r.setAlerted(true);
                dc.rewards.add(r);
            }

            final int total = rewards.length;
            final int singleRewardId = rewards[0].getId();

            // priority 1 relies on the notification alone
            if(ProExpInstance.getNewRewardNotificationPriority() != 1) {
                getDialogBox().setButtons(ButtonType.OK, ButtonType.CANCEL)
                        .setOKText(getString(R.string.reward_details))
                        .setText(getString(R.string.unlockedNewRewards), rewards.length > 1
                                ? String.format(Locale.US, getString(R.string.viewXRewards), (rewards.length)) : rewards[0].getName())
                        .setDialogListener(new DialogListener() {
                            @Override
                            public void onClick(ButtonType result) {
                                if (result == ButtonType.OK) {
                                    if (total > 1) {
                                        ProExpInstance.startRewardsActivity(getActivity());
                                    } else {
                                        ProExpInstance.startSingleRewardActivity(getActivity(), singleRewardId);
                                    }
                                }
                            }
                        })
                        .show(getFragmentManager(), SCANNER_FRAGMENT_DIALOG);
            }
            dc.rewards.saveAsync( DbContext.SaveMode.REPLACE, null);
        }
    }

    /**
     * In a background job, copies the stored view count onto the reward, adds one and upserts only
     * viewCount and experienceId; e.g. a stored count of 2 is saved as 3. The callback then runs
     * on the main thread and always gets an OK response.
     */
    private void addNewReward(final Reward curReward, final Interfaces.ICallBack callBack){
        Tools.dispatchToBack(new Tools.IBJob() {
            @Override
            public void run() {
                ProExpDataContext dc = new ProExpDataContext(getActivity());
                Reward r = dc.rewards.select("id=?", curReward.getId()).first();
                if(r != null){
                    curReward.setViewCount(r.getViewCount());
                    dc.rewards.clear();
                }
                curReward.addViewCount();
                dc.rewards.add(curReward);
                dc.rewards.save(DbContext.SaveMode.UPSERT_INCLUDE_FIELDS, new String[]{"viewCount","experienceId"});
                if(callBack != null){
                    Tools.dispatchToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onDone(Response.getIsOk());
                        }
                    });
                }
            }
        });
    }

    /**
     * null hides the current banner. A banner already shown is skipped, so each banner object
     * appears once. Otherwise its reward is counted, a Started report is sent and it shows for
     * 15,000 ms at normal scale, with a Finished report when it fades out.
     */
    private void showBanner(final Banner newBanner){
        if(newBanner == null){
            _hideBanner();
        }else{

            if(newBanner.isShown()){
                return;
            }

            if(newBanner.getReward() != null) {
                addNewReward(newBanner.getReward(), null);
            }

            ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.Banner, ProExpInstance.FestEvent.Started, newBanner.getId(), newBanner));

            _showBanner(newBanner, BANNER_STAY_IN_MILLIS, 1.0f, new Runnable() {
                @Override
                public void run() {
                    ProExpInstance.sendReport(getActivity(), new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.Banner, ProExpInstance.FestEvent.Finished, newBanner.getId(), newBanner));
                }
            });

            newBanner.setShown(true);

        }
    }

    /**
     * A positive drawable id selects a bundled image; otherwise Picasso loads the content URL. The
     * link goes into the tag for the click handler. The view grows from scale 0 to initScale over
     * 700 ms, is brought to front and shown as the grow starts, then schedules its own fade-out
     * after stayInMillis.
     */
    private void _showBanner(final Banner banner, final long stayInMillis, float initScale, final @Nullable Runnable endCallBack){

        if(banner.getDrawableId() > 0){
            bannerView.setImageResource(banner.getDrawableId());
        }else {
            Picasso.with(getContext()).load(ProExpInstance.toProExpUrl(getActivity(), banner.getContent())).into(bannerView);
        }
        bannerView.setTag(banner.getLink_url());
        bannerView.setScaleX(0);
        bannerView.setScaleY(0);
        bannerView.animate().setStartDelay(0)
                .alpha(1).scaleY(initScale).scaleX(initScale)
                .setDuration(BANNER_ANIM_IN_MILLIS)
                .setInterpolator(new DecelerateInterpolator())
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        bannerView.bringToFront();
                        bannerView.setVisibility(View.VISIBLE);
                    }
                }).withEndAction(new Runnable() {
            @Override
            public void run() {
                _hideBanner(stayInMillis, endCallBack);
            }
        });
    }

    /**
     * Hides right away, with no stay delay and no callback.
     */
    private void _hideBanner() {
        _hideBanner(0, null);
    }

    /**
     * Fades out over 300 ms after stayMillis, then clears the image, makes the view invisible and
     * runs the callback.
     */
    private void _hideBanner(long stayMillis, @Nullable final Runnable onEndCallBack){
        bannerView.animate().alpha(0).setStartDelay(stayMillis).setDuration(BANNER_ANIM_OUT_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                bannerView.setImageResource(0);
                bannerView.setVisibility(View.INVISIBLE);
                if(onEndCallBack != null) {
                    onEndCallBack.run();
                }
            }
        });
    }

    /**
     * Returns true without a network call while the stored next-check time is in the future.
     * Otherwise it starts a JSON GET of the version URL and returns false. A failed request shows
     * a non-cancelable dialog that finishes the activity; a passing version stores the next check
     * 900,000 ms (15 minutes) ahead and resumes initialize at VERSION.
     */
    private boolean checkVersion(){

        if(ProExpInstance.getNextVersionCheckDate(getContext()) > System.currentTimeMillis()){
            return true;
        }

        String versionCheckUrl = getString(R.string.versionCheckUrl);
        NetClient client = new NetClient(getContext(), NetClient.ResponseProcessor.JSON);
        client.Get(versionCheckUrl, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                if (!response.ok()) {
                    ProExpDialogFragment fragment = getDialogBox();
                    fragment.setCancelable(false);
                    fragment.setButtons(ButtonType.OK)
                            .setText(getString(R.string.couldNotConnect))
                            .setDialogListener(new DialogListener() {
                                @Override
                                public void onClick(ButtonType result) {
                                    getActivity().finish();
                                }
                            })
                            .show(getFragmentManager(), "VERSION_CHECK_CONNECT_FAIL");
                } else {
                    AppVersionInfo verinfo = (AppVersionInfo) response.getData();
                    if (validateVersion(verinfo)) {
                        ProExpInstance.setNextVersionCheckDate(getActivity(), (System.currentTimeMillis() + (15 * 60 * 1000)));
                        initialize(StepsInit.VERSION);
                    }
                }
            }
        }, AppVersionInfo.class);
        return false;
    }

    /**
     * Parses the server's Android version as a float and compares it with the app's version code.
     * Example: server 42 against code 41 shows a non-cancelable dialog whose button opens the
     * update URL and finishes the activity.
     */
    private boolean validateVersion(AppVersionInfo verinfo)
    {
        float serverVersion = Float.parseFloat(verinfo.apps.android.version);
        if (Tools.getVersionCode(getContext())<serverVersion) {
            ProExpDialogFragment fragment = getDialogBox();
            fragment.setCancelable(false);

            fragment.setButtons(ButtonType.OK)
                    .setText(getString(R.string.mustGetNewVersion))
                    .setDialogListener(getMustGetNewVersion(verinfo.apps.android.url))
                    .show(getFragmentManager(), "VERSION_CHECK_FAIL_DIALOG");

            return false;
        }
        return true;
    }

    private ProExpDialogFragment.DialogListener mustGetNewVersion;
    /**
     * The listener is created once, so it opens the URL passed on the first call.
     */
    private ProExpDialogFragment.DialogListener getMustGetNewVersion(final String newVersionUrl) {
        if(mustGetNewVersion == null) {
            mustGetNewVersion = new ProExpDialogFragment.DialogListener() {
                @Override
                public void onClick(ButtonType result) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newVersionUrl)));
                    getActivity().finish();
                }
            };
        }
        return mustGetNewVersion;
    }
}
