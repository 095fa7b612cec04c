package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in on the port the app's settings name, with no
 * fest loaded yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() {
        // The port is fixed, so the server is stopped after every test; otherwise the next test's
        // start would find the port still taken.
        server = BackendServer.start(8089);
        app = RuntimeEnvironment.getApplication();
        // Version 0 means no fest is loaded yet.
        ProExpInstance.setFestVersion(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, where the app's callbacks arrive, with its clock going on (animations,
     * delayed posts), until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        // Twenty seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                // Advances the looper's clock by 10 ms. The sleep then gives background threads
                // real time to deliver their results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // An AssertionError from fail() is not an Exception, so it passes through this catch
            // unwrapped.
            throw new AssertionError(e);
        }
    }

    /**
     * True once the scanner of this screen shows its AR view, which it adds when the AR session
     * is up and the camera started.
     */
    protected static boolean arStarted(Activity activity) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        // Breadth-first walk over a list that grows during the loop, so an index is used instead
        // of an iterator.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof SampleApplicationGLView) return true;
            if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        return false;
    }

    /**
     * A data context the test thread may query directly.
     */
    protected ProExpDataContext db() {
        ProExpDataContext dc = new ProExpDataContext(app);
        // The test thread is the main looper thread here, so queries on the main thread must be
        // allowed.
        dc.setAllowDbOpsOnMain(true);
        return dc;
    }
}
