package com.prinetor.proexp.proexpsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prinetor.lakings.COA;
import com.prinetor.lakings.AppTest;
import com.prinetor.lakings.COAFest;
import com.prinetor.lakings.ScannerActivity;
import com.prinetor.start.DevicePart;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a COA from the point where the renderer reports its tracked target (no GL frames or
 * camera images run here, and the Data Matrix step needs Play services' barcode module), and the
 * captured media screen.
 */
public class ScanTest extends AppTest {
    private ActivityController<ScannerActivity> scanner;

    @After
    public void closeScanner() {
        // The scanner is torn down in lifecycle order, and is null in tests that never opened it.
        if (scanner != null) scanner.pause().stop().destroy();
    }

    private List<String> reports() {
        List<String> seen = new ArrayList<>();
        // Each entry reads "type event", for example "Reward Unlocked".
        for (Map<String, String> report : server.getReports()) seen.add(report.get("type") + " " + report.get("event"));
        return seen;
    }

    /**
     * Idles the main looper without moving its clock, so a playing movie stands still meanwhile.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The wait is capped at 20 s and returns without failing, so callers assert afterwards.
        // The 5 ms sleep lets background threads move on between idles.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Opens the scanner for this owner and plays the COA's movie (3 s) as the renderer does for a
     * tracked card, after what the Data Matrix step does.
     */
    private ExperiencePlayer playTracked(String owner, int coaId) throws Exception {
        // The device is prepared before sign-in and before the scanner is built.
        DevicePart.prepare(app);
        signedIn(owner);
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
        ScannerActivity activity = scanner.get();
        waitFor(() -> arStarted(activity));
        COA coa = null;
        // An id that is not in the current fest leaves coa null, and the next line then throws.
        for (COA each : ((COAFest) ProExpInstance.currentFest()).getCoas()) if (each.getId() == coaId) coa = each;
        String movie = coa.getMovies().get(0).getVideo(app);
        // ShadowMediaPlayer plays only sources it knows: 3000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The COA is marked active before its player is created.
        coa.setActive(true);
        ExperiencePlayer player = fragment().createExperiencePlayer(coa);
        fragment().getRenderer().addTrackedExperience("coa_card", player);

        // The renderer's part for a target in view: tracking, then a frame.
        player.setTracking(true);
        player.play();
        return player;
    }

    private ScannerFragment fragment() {
        return (ScannerFragment) scanner.get().getSupportFragmentManager().findFragmentByTag("com.prinetor.ScannerFragmentTag");
    }

    @Test
    public void aTrackedCoaPlaysItsMovieReportsAndUnlocksItsRewardWithANotification() throws Exception {
        ExperiencePlayer player = playTracked(SAM, 201);
        ScannerFragment fragment = fragment();
        // The movie's clock stands still until the reward counted at its start is unlocked.
        idleUntil(() -> reports().contains("Reward Unlocked"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.unlockedNewRewards), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collector badge", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(VideoPlayerHelper.MEDIA_STATE.ENDED, player.getStatus());
        assertTrue(db().rewards.select("id=2").first().isUnlocked());
        waitFor(() -> reports().contains("Experience Finished"));
        assertTrue(reports().containsAll(java.util.Arrays.asList("Target Started", "Experience Started",
                "Reward Unlocked", "Target Finished")));
        TextView dialog = fragment.getDialogBox().getView().findViewById(R.id.title);
        assertEquals(app.getString(R.string.unlockedNewRewards), dialog.getText().toString());

        // The renderer's tick near the end, late after the end: the view was counted once.
        fragment.onVideoTick(player, 2998, 3000);
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(1, db().rewards.select("id=2").first().getViewCount());
    }

    @Test
    public void capturedPhotoIsShownAndSharedAndAVideoGetsItsPlayButton() throws Exception {
        // A real 40x30 JPEG, so the image view has a file to show.
        File photo = new File(app.getExternalFilesDir(null), "capture.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A share app on the device: one whose package the screen's first share target looks for.
        Field first = MediaDisplayFragment.class.getDeclaredField("TWITTER_PACKAGE_NAME");
        first.setAccessible(true);
        ComponentName shareApp = new ComponentName(first.get(null) + ".app", "ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(shareApp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(shareApp, send);

        MediaDisplayActivity display = Robolectric.buildActivity(MediaDisplayActivity.class,
                new Intent().putExtra(MediaDisplayFragment.FILENAME, photo.getPath())).setup().get();
        assertEquals(View.VISIBLE, display.findViewById(R.id.imageView).getVisibility());
        RecyclerView shares = display.findViewById(R.id.listShare);
        // Exactly one share target matches the registered app.
        waitFor(() -> shares.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list makes it create its rows, so btnShare can be found.
        shares.measure(0, 0);
        shares.layout(0, 0, 400, 100);
        shares.findViewById(R.id.btnShare).performClick();
        Intent shared = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(shareApp.getPackageName(), shared.getPackage());
        // The photo is shared as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(photo), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // clip.mp4 is never written: the .mp4 name alone brings up the video view and its play
        // button.
        MediaDisplayActivity video = Robolectric.buildActivity(MediaDisplayActivity.class,
                new Intent().putExtra(MediaDisplayFragment.FILENAME, new File(photo.getParent(), "clip.mp4").getPath()))
                .setup().get();
        assertEquals(View.VISIBLE, video.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void aHuntCoaWhoseMovieEndsUnderTheOpenHuntDialogKeepsThatDialog() throws Exception {
        // COAs 101 and 102 share one reward; 102's movie does not loop.
        ExperiencePlayer player = playTracked(ALEX, 102);
        String hunt = app.getString(R.string.scavenger_hunt_start);
        ProExpDialogFragment dialog = fragment().getDialogBox();
        // Idling without moving the clock keeps the movie from ending before the hunt dialog
        // shows.
        idleUntil(() -> dialog.getView() != null && hunt.equals(text(dialog.getView(), R.id.text)));

        // Left open while the movie ends: the end counts a second view and looks for the hunt again.
        waitFor(() -> player.getStatus() == VideoPlayerHelper.MEDIA_STATE.ENDED
                && db().rewards.select("id=1").first().getViewCount() == 2);
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        // The second view looked for the hunt again, and the same dialog is still open with its
        // text.
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(hunt, text(dialog.getView(), R.id.text));
    }
}
