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
        if (scanner != null) scanner.pause().stop().destroy();
    }

    private List<String> reports() {
        List<String> seen = new ArrayList<>();
        for (Map<String, String> report : server.getReports()) seen.add(report.get("type") + " " + report.get("event"));
        return seen;
    }

    @Test
    public void aTrackedCoaPlaysItsMovieReportsAndUnlocksItsRewardWithANotification() throws Exception {
        DevicePart.prepare(app);
        signedIn(SAM);
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
        ScannerActivity activity = scanner.get();
        waitFor(() -> arStarted(activity));
        ScannerFragment fragment = (ScannerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.prinetor.ScannerFragmentTag");

        // What the Data Matrix step does for COA 201 on a tracked card.
        COA coa = ((COAFest) ProExpInstance.currentFest()).getCoas()[0];
        String movie = coa.getMovies().get(0).getVideo(app);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(3000, 0));
        coa.setActive(true);
        ExperiencePlayer player = fragment.createExperiencePlayer(coa);
        fragment.getRenderer().addTrackedExperience("coa_card", player);

        // The renderer's part for a target in view: tracking, then a frame.
        player.setTracking(true);
        player.play();
        // The movie's clock stands still until the reward counted at its start is unlocked.
        long end = System.currentTimeMillis() + 20000;
        while (!reports().contains("Reward Unlocked") && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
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
    }

    @Test
    public void capturedPhotoIsShownAndSharedAndAVideoGetsItsPlayButton() throws Exception {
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
        waitFor(() -> shares.getAdapter().getItemCount() == 1);
        shares.measure(0, 0);
        shares.layout(0, 0, 400, 100);
        shares.findViewById(R.id.btnShare).performClick();
        Intent shared = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(shareApp.getPackageName(), shared.getPackage());
        assertEquals(Uri.fromFile(photo), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        MediaDisplayActivity video = Robolectric.buildActivity(MediaDisplayActivity.class,
                new Intent().putExtra(MediaDisplayFragment.FILENAME, new File(photo.getParent(), "clip.mp4").getPath()))
                .setup().get();
        assertEquals(View.VISIBLE, video.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btnPlay).getVisibility());
    }
}
