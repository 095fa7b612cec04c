/*
 * Shows one captured media file, chosen by its extension, either as a video in a VideoView or as
 * an image loaded by Picasso, with play, delete, back and a horizontal row of share buttons. The
 * file path comes from the host activity's intent in onAttach, from saved state, or from
 * setFileName. onResume and setFileName both call updateUI, which sets view visibility and loads
 * the media. updateButtons builds the share targets once per fragment instance by handing
 * getShareIntents and updateShareUI to Tools.dispatchBackToMain. The adapter then reads the shared
 * shareIntents list, and its positions become button tags that onClick uses to launch the chosen
 * app.
 */
package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaDisplayFragment extends BaseFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Key used both for the host activity's intent extra and for the saved-instance bundle entry
     * that holds the file path.
     */
    public static String FILENAME = "net.proexp.MediaDisplayFragment.FILENAME";
    /**
     * Package-name substrings matched with contains() against installed ACTION_SEND activities in
     * getShareIntents.
     */
    private static final String TWITTER_PACKAGE_NAME = "com.twitter";
    private static final String IG_PACKAGE_NAME = "com.instagram";
    private static final String F_PACKAGE_NAME = "com.facebook.katana";
    private static final int SHARE_REQUEST_CODE = 1000;
    private long IN_LENGTH = 600;
    private long OUT_LENGTH = 300;
    private ImageView imageView;
    private VideoView videoView;
    private RecyclerView shareList;
    private View btnPlay;
    private View btnBack;
    private View btnDelete;
    private String fileName;
    private Rect anchorRect;
    private State state;
    /**
     * Share targets shown in shareList. Null until the first updateButtons call, and index-aligned
     * with adapter positions and the button tags set in onBindViewHolder.
     */
    private List<ShareIntentInfo> shareIntents;


    @Override
    protected void onRootViewCreated(ViewGroup container, Bundle savedInstanceState) {
        super.onRootViewCreated(container, savedInstanceState);

        // When restoring, the path written by onSaveInstanceState replaces fileName.
        if (null != savedInstanceState) {
            fileName = savedInstanceState.getString(FILENAME);
        }

        // Views must be looked up before listeners are attached and before updateUI, which uses
        // them without null checks.
        initViews();
        hookViewsEvents();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.media_display_view_layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads fileName and refreshes every view each time the fragment resumes.
        updateUI();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the context is not an Activity. That is caught and
        // logged, and fileName keeps its previous value.
        try {
            fileName = ((Activity) context).getIntent().getStringExtra(FILENAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing null clears the bitmap and the video source and hides the media, play, delete and
     * share views.
     */
    public void setFileName(String outFile){
        this.fileName = outFile;
        updateUI();
    }

    public enum State {
        CLOSE, SHOWING, SHOW, CLOSING
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FILENAME, fileName);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback has ended, so isPlaying is false and updateButtons makes the play button
        // visible again.
        updateButtons();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        ProExpApp.error("Unable to play video!");
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        tryResize();
    }

    private void tryResize() {
        // Stretches the video view to the root's full size only when it is narrower. For example,
        // a 720-wide view in a 1080-wide root becomes 1080 wide and as tall as the root; a view
        // that is already as wide is left unchanged.
        if (videoView.getWidth() < rootView.getWidth()) {
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = rootView.getWidth();
            params.height = rootView.getHeight();
            videoView.setLayoutParams(params);
        }
    }


    private void updateUI() {
        Context ctx = getContext();
        // A detached fragment has no context, so this returns before touching prefs, Picasso or
        // the views.
        if (null == ctx) return;

        boolean has_file = null != fileName;
        boolean is_video = has_file && getFileType() == Tools.ExternalFileType.VIDEO;
        // Any file that is not an .mp4 counts as an image, including one whose extension
        // getFileType maps to NONE.
        boolean is_image = has_file && getFileType() != Tools.ExternalFileType.VIDEO;


        imageView.setVisibility(is_image ? View.VISIBLE : View.GONE);
        videoView.setVisibility(is_video ? View.VISIBLE : View.GONE);

        btnPlay.setVisibility(is_video ? View.VISIBLE : View.GONE);
        btnDelete.setVisibility(has_file ? View.VISIBLE : View.GONE);

        shareList.setVisibility(has_file ? View.VISIBLE : View.GONE);

        if (has_file) {

            // The hint shows on every refresh until a share is started from the row, which stores
            // false under this key. The row stays transparent for 4000 ms and then fades in over
            // 1000 ms.
            if (ProExpInstance.getPrefs(ctx).getBoolean("ProExpInstance_isSocialMediaNub", true)) {
                shareList.setAlpha(0.0f);
                shareList.animate().alpha(1.0f).setDuration(1000).setStartDelay(4000);
                Toast.makeText(ctx, R.string.share_hint, Toast.LENGTH_LONG).show();
            }

            Uri uri = Uri.fromFile(new File(fileName));
            if (is_video) {
                // The listener is set before setVideoURI so that onPrepared can resize the view
                // once the player is ready.
                videoView.setOnPreparedListener(this);
                videoView.setOnClickListener(this);
                videoView.setVideoURI(uri);

            } else {
                // Buttons and the share setup are triggered only after the image loads; a failed
                // load does nothing.
                Picasso.with(getContext()).load(uri).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        updateButtons();
                    }


                    @Override
                    public void onError() {

                    }
                });
            }

            _showUI();
            // Posted to run later on the view's message queue, after the current layout pass may
            // have given real widths. onPrepared tries again once the video is ready.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    tryResize();
                }
            });

        } else {
            // No file: drop the displayed bitmap and the video source.
            imageView.setImageBitmap(null);
            videoView.setVideoURI(null);
        }
    }

    private void _showUI() {
        boolean is_video = getFileType() == Tools.ExternalFileType.VIDEO;

        if (is_video) {
            // seekTo takes milliseconds, so this moves the paused video to 100 ms in.
            videoView.seekTo(100);
        }

        updateButtons();
    }

    private void updateButtons() {
        shareList.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space. It is hidden for images and while a
        // video is playing.
        btnPlay.setVisibility(getFileType() != Tools.ExternalFileType.VIDEO || videoView.isPlaying() ? View.INVISIBLE : View.VISIBLE);

        // The empty list is assigned before dispatch so that later calls skip this block and the
        // apps are queried only once. getShareIntents then clears and refills this same list.
        if (null == shareIntents) {
            shareIntents = new ArrayList<>();
            Tools.dispatchBackToMain(new Tools.IBFJob() {
                @Override
                public void run() {
                    getShareIntents();
                }


                @Override
                public void done() {
                    updateShareUI();
                }
            });
        }
    }


    void updateShareUI() {
        // The first call installs the adapter with a horizontal layout manager. Later calls only
        // rebind, because the adapter reads shareIntents directly.
        ShareListAdapter adapter = (ShareListAdapter) shareList.getAdapter();
        if (null == adapter) {
            adapter = new ShareListAdapter();
            LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);


            shareList.setLayoutManager(layout);
            shareList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    private void getShareIntents() {
        Context ctx = getContext();
        if (null == ctx) return;

        if (null == shareIntents) {
            shareIntents = new ArrayList<>();
        } else {
            shareIntents.clear();
        }

        // The order of these adds is the order of the buttons in the row, minus any removed below.
        shareIntents.add(new ShareIntentInfo(R.drawable.share_t, TWITTER_PACKAGE_NAME, ctx.getString(R.string.share_t)));
        shareIntents.add(new ShareIntentInfo(R.drawable.share_ig, IG_PACKAGE_NAME, ctx.getString(R.string.share_ig)));
        shareIntents.add(new ShareIntentInfo(R.drawable.share_f, F_PACKAGE_NAME, ctx.getString(R.string.share_f)));

        String type;

        boolean is_video = getFileType() == Tools.ExternalFileType.VIDEO;

        if (is_video) {
            type = "video/*";
        } else {
            type = "image/*";
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(type);


        PackageManager pm = ctx.getPackageManager();
        // Lists every activity that accepts ACTION_SEND for this MIME type; each one is checked
        // against the three filters.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            String pkg = null;
            for (ResolveInfo res : resInfo) {

                pkg = res.activityInfo.packageName;

                for (ShareIntentInfo shareInfo : shareIntents) {
                    // Each target claims only the first matching activity in resInfo order. inUse
                    // stops later matches from overwriting it.
                    if (!shareInfo.isInUse()) {
                        if (pkg.contains(shareInfo.getFilter())) {
                            shareInfo.setPackageName(pkg);
                            shareInfo.setActivityName(res.activityInfo.name);
                            shareInfo.setInUse(true);
                        }
                    }
                }

            }
        }


        // Drop the targets for which no installed app was found
        for (int n = shareIntents.size(); n > 0; n--) {
            // Walks from the end so that removing index n-1 does not shift entries still to be
            // checked. With three targets where only the middle one is unmatched: n=3 keeps index
            // 2, n=2 removes index 1, n=1 keeps index 0.
            if (!shareIntents.get(n - 1).isInUse()) {
                shareIntents.remove(n - 1);
            }
        }
    }


    private void hookViewsEvents() {
        // All clicks go to this fragment's onClick, which tells them apart by view id.
        btnPlay.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
    }


    private void initViews() {
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        shareList = (RecyclerView) rootView.findViewById(R.id.listShare);
        btnPlay = rootView.findViewById(R.id.btnPlay);
        btnBack = rootView.findViewById(R.id.btnBack);
        btnDelete = rootView.findViewById(R.id.btnDelete);
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void share() {
        // Opens a system chooser for every app that accepts the file. Unlike the share-button
        // path, it adds no text and no read-permission flag.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        boolean is_video = getFileType() == Tools.ExternalFileType.VIDEO;

        if (is_video) {
            shareIntent.setType("video/*");
        } else {
            shareIntent.setType("image/*");
        }

        Uri uri = Uri.fromFile(new File(fileName));

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        Context ctx = getContext();
        if (ctx != null) {
            ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_via)));

        }
    }


    /**
     * Builds one explicit intent for each ACTION_SEND activity whose package contains one of four
     * prefixes, each carrying the share text, the file and read permission.
     */
    private void shareLimited() {

        Context ctx = getContext();
        if (null == ctx) return;

        boolean is_video = getFileType() == Tools.ExternalFileType.VIDEO;

        String type;

        if (is_video) {
            type = "video/*";
        } else {
            type = "image/*";
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(type);

        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            String pkg = null;
            System.out.println("Have package");

            for (ResolveInfo res : resInfo) {

                pkg = res.activityInfo.packageName;
                //you don't need this step if you want to share to all the apps

                if (pkg.contains("com.twitter") || pkg.contains("com.facebook") || pkg.contains("com.instagram") || pkg.contains("com.android")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setComponent(new ComponentName(pkg, res.activityInfo.name));
                    intent.setPackage(pkg);
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
                    intent.setType(type);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    targetedShareIntents.add(intent);
                }
            }

            if (!targetedShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // The first targeted intent becomes the chooser's main intent and the rest are
                // offered as initial intents. For example, four matches give one main intent plus
                // three extras.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_via));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                getContext().startActivity(chooserIntent);
            } else {
                // Reached only when some activity accepts the type but none matches a prefix. With
                // no activities at all, nothing is reported.
                ProExpApp.error("No share intents found!");
            }
        }
    }


    private Tools.ExternalFileType getFileType() {
        // The type comes only from the case-sensitive extension: clip.mp4 is VIDEO and photo.jpg
        // is JPEG, but photo.JPG or photo.jpeg is NONE.
        if (null == fileName) return Tools.ExternalFileType.NONE;

        if (fileName.endsWith(".mp4")) {
            return Tools.ExternalFileType.VIDEO;
        } else if (fileName.endsWith(".jpg")) {
            return Tools.ExternalFileType.JPEG;
        } else if (fileName.endsWith(".png")) {
            return Tools.ExternalFileType.PNG;
        }

        return Tools.ExternalFileType.NONE;
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPlay) {
            playVideo(true);

        } else if (v.getId() == R.id.videoView) {
            // A tap on the video toggles playback: a playing video pauses and a paused one starts.
            boolean is_playing = videoView.isPlaying();
            playVideo(!is_playing);

        } else if (v.getId() == R.id.videoView) {

            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }

            updateButtons();


        } else if (v.getId() == R.id.btnShare) {
            Context ctx = getContext();
            if (null == ctx) return;

            // The tag is the adapter position stored in onBindViewHolder, so it indexes the same
            // shareIntents entry shown on that button.
            int position = (int) v.getTag();
            ShareIntentInfo info = shareIntents.get(position);


            String type;

            boolean is_video = getFileType() == Tools.ExternalFileType.VIDEO;

            if (is_video) {
                type = "video/*";
            } else {
                type = "image/*";
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // Launches the exact activity matched in getShareIntents and grants it read permission
            // on the file URI.
            intent.setComponent(new ComponentName(info.getPackageName(), info.getActivityName()));
            intent.setPackage(info.getPackageName());
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
            intent.setType(type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);

            // After the first share, updateUI stops showing the toast and the delayed fade-in.
            ProExpInstance.getPrefs(ctx).edit().putBoolean("ProExpInstance_isSocialMediaNub", false).apply();

        } else if (v.getId() == R.id.btnDelete) {
            // Playback is stopped before the file is deleted.
            videoView.stopPlayback();

            File file = new File(fileName);
            Uri.fromFile(file);

            switch (getFileType()) {
                case VIDEO:
                case JPEG:
                case PNG:
                    // Known media types go through Tools.cleanDelete. Its callback reports a count
                    // of 0 or less as an error and then closes the activity in either case.
                    Tools.cleanDelete(getContext(), getFileType(), fileName, new Interfaces.IDataJob<Integer>() {
                        @Override
                        public void done(Integer obj) {
                            if (obj <= 0) {
                                ProExpApp.error("MED1 - No file deleted!");
                            }

                            finish();
                        }
                    });
                    // Clears the views right after cleanDelete returns, without waiting for its
                    // callback.
                    setFileName(null);

                    break;

                default:
                    // Any other file is deleted directly; a failure is reported, and the activity
                    // still closes.
                    if (!file.delete()) {
                        ProExpApp.error("Could not delete file: %s", fileName);
                    }

                    setFileName(null);
                    finish();
                    break;
            }

        } else if (v.getId() == R.id.btnBack) {
            finish();
        }
    }


    private void playVideo(boolean start) {
        // Returns quietly if the views have not been looked up yet.
        if (null == videoView) return;

        if (start) {
            videoView.start();
        } else {
            videoView.pause();
        }

        if (null != btnPlay) {
            // Hides the play button while playing and shows it when paused.
            btnPlay.setVisibility(start ? View.INVISIBLE : View.VISIBLE);
        }
    }


    /**
     * One share button: its icon, label and the package substring used for matching. Once matched,
     * it also holds the package and activity to launch, and inUse marks it as matched.
     */
    private class ShareIntentInfo {
        private int iconId;
        private String filter;
        private String packageName;
        private String activityName;
        private String name;
        private boolean inUse;


        public ShareIntentInfo(int iconId, String filter, String name) {
            this.iconId = iconId;
            this.filter = filter;
            this.name = name;
        }


        public int getIconId() {
            return iconId;
        }


        public String getFilter() {
            return filter;
        }


        public String getPackageName() {
            return packageName;
        }


        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }


        public void setInUse(boolean inUse) {
            this.inUse = inUse;
        }


        public boolean isInUse() {
            return inUse;
        }


        public String getActivityName() {
            return activityName;
        }


        public String getName() {
            return name;
        }


        public void setIconId(int iconId) {
            this.iconId = iconId;
        }


        public void setActivityName(String activityName) {
            this.activityName = activityName;
        }


        public void setName(String name) {
            this.name = name;
        }
    }


    private class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.ViewHolder> {


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item_layout, parent, false);
            return new ViewHolder(rootView);
        }


        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {


            // Each button sends clicks to the fragment's onClick, which reads the tag set below to
            // choose the entry.
            View btnView = holder.itemView.findViewById(R.id.btnShare);
            btnView.setOnClickListener(MediaDisplayFragment.this);
            ShareIntentInfo info = shareIntents.get(position);

            TextView txtShare = holder.itemView.findViewById(R.id.txtShare);

            if (null != txtShare) {
                txtShare.setText(info.getName());
            }

            ImageView imgView = holder.itemView.findViewById(R.id.btnShare);

            imgView.setImageResource(info.getIconId());
            // The position tag is set again on every bind, so a recycled view always points to the
            // entry it currently shows.
            imgView.setTag(position);


            // The last argument grows by 250 per position: 0, 250 and 500 for the first three
            // buttons.
            Tools.animateHint(imgView, 0, 0, position * 250);


        }


        @Override
        public int getItemCount() {
            // Reads the shared list directly. shareIntents is never null here, because the adapter
            // is created only after updateButtons assigns it.
            return shareIntents.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }


    private void finish() {
        // Does nothing when the fragment is not attached to an activity.
        if (null != getActivity()) {
            getActivity().finish();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Requests the platform fade-in and fade-out animations for the transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
