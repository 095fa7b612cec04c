/*
 * Runs the app end to end outside a test suite. main starts the backend server on port 8089 and
 * hands Start to JUnit, whose runner gives run() a Robolectric Android. run() prepares the device,
 * launches ScannerActivity and completes the registration screen if the scanner starts one. It
 * then waits, prints the visible texts and writes a screenshot. Every wait goes through waitFor,
 * which pumps the main looper between polls so that posted work and callbacks get to run.
 */
package com.prinetor.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prinetor.lakings.LAKRegisterActivity;
import com.prinetor.lakings.R;
import com.prinetor.lakings.ScannerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: the backend stand-in runs, the device's part is done, then the
 * launcher ScannerActivity under the app's LAKingsApp. On a first run the app asks the owner to
 * register; the start fills that form as the owner would. It prints what each screen shows and
 * saves a screenshot of the scanner to target/start-screen.png.
 * <p>
 * mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.prinetor.start.Start
 * -Drobolectric.usePreinstrumentedJars=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // The port the app's settings name.
        BackendServer server = BackendServer.start(8089);
        // ok turns false on the first failure; each failure's trace is printed here, since
        // runClasses reports nothing by itself.
        boolean ok = true;
        try {
            for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
                System.out.println(failure.getTrace());
                ok = false;
            }
        } finally {
            // Stopped in finally, so the port is freed even when the run throws.
            server.stop();
        }
        // Exit status is 0 only when no test failed and 1 otherwise, so a shell or build step can
        // check the run.
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        DevicePart.prepare(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume before the first poll.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        // Waits up to 10 seconds for the scanner's first started screen, and gives null if none
        // came.
        Intent asked = waitForStartedActivity(scanner);
        // Any other first screen, or none, skips registration; either way the intent has already
        // been taken off the queue.
        if (asked != null && asked.getComponent().getClassName().equals(LAKRegisterActivity.class.getName())) {
            // Built from the very intent the scanner sent, so its extras reach the form.
            Activity register = Robolectric.buildActivity(LAKRegisterActivity.class, asked).setup().get();
            print(register);
            register(register);
            // Hands the form's result code back as if the system returned it; the intent must be
            // the one the scanner started for the result to be matched to its request.
            shadowOf(scanner).receiveResult(asked, shadowOf(register).getResultCode(), null);
        }
        // Three seconds of pumping the main looper, so work queued after registration can run
        // before the screen is read.
        idle(3000);
        // Only the next queued intent is looked at; any later ones stay queued.
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        if (opened != null) {
            System.out.println("== the scanner opened " + opened.getComponent().getShortClassName());
        }
        print(scanner);
        screenshot(scanner, new File("target/start-screen.png"));
    }

    /**
     * The one-element array lets the anonymous Callable keep its last poll, since captured locals
     * must be final.
     */
    private static Intent waitForStartedActivity(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so a found intent is
                // consumed here.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        }, 10000);
        return started[0];
    }

    /**
     * The owner's part of the first run: an e-mail, a name and the terms.
     */
    private static void register(final Activity register) {
        // Waits up to 10 seconds for the e-mail field to become visible; the filling that follows
        // runs whether or not the wait succeeded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.findViewById(R.id.email).getVisibility() == View.VISIBLE;
            }
        }, 10000);
        ((EditText) register.findViewById(R.id.email)).setText("new.owner@example.com");
        ((EditText) register.findViewById(R.id.emailConf)).setText("new.owner@example.com");
        ((EditText) register.findViewById(R.id.name)).setText("New Owner");
        ((CheckBox) register.findViewById(R.id.checkTC)).setChecked(true);
        // btn1 submits the form; the wait after it gives the request up to 10 seconds to end with
        // the form finishing.
        register.findViewById(R.id.btn1).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.isFinishing();
            }
        }, 10000);
    }

    private static void idle(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        // The deadline given to waitFor is one second past end, so the condition rather than the
        // timeout ends the loop: with 3000, polling stops just after 3 seconds.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        }, millis + 1000);
    }

    private static void waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            // The condition is checked before any pumping, so a condition already true returns at
            // once with the looper untouched; on timeout the method simply returns and leaves
            // callers to inspect the state.
            while (!condition.call() && System.currentTimeMillis() < end) {
                // idle() runs the main looper's due tasks, and the 10 ms sleep gives other threads
                // time, so a 10000 ms wait makes at most about a thousand polls.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Wrapped as unchecked so callers need no throws clause; an interrupted sleep also
            // ends up here.
            throw new RuntimeException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree: the children of an invisible group are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText, Button and CheckBox are TextViews, so typed entries and button labels print
        // too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed unchanged, so the listing is flat rather than nested.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
        // or height, so the screen must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels only because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }
}
