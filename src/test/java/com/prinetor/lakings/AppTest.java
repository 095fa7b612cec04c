package com.prinetor.lakings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinetor.proexp.proexpsdk.DbContext;
import com.prinetor.proexp.proexpsdk.ProExpDialogFragment;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.ServerTest;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The real app (LAKingsApp from the manifest) against the backend stand-in: screens opened the
 * way the app opens them, and what they show read back.
 */
public abstract class AppTest extends ServerTest {
    protected static final String ALEX = "owner-1-c4e8a2", ALEX_MAIL = "alex.owner@example.com";
    protected static final String SAM = "owner-2-9d17b5", SAM_MAIL = "sam.collector@example.com";

    @Before
    public void resetApp() {
        // ProExpInstance and LAKingsApp keep static state across tests, so each test starts from a
        // fresh session.
        ProExpInstance.setFestUrl(null);
        LAKingsApp.setSession(new LAKingsApp.Session());
        LAKingsApp.getSession().pendingChecked = true; // so verify() opens no screen
        LAKingsApp.setTutorial(app, true);
        // The device's part: the location permissions the start chain asks for are granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * A device where this owner registered before: token stored and registration done.
     */
    protected void signedIn(String owner) {
        ProExpInstance.getPrefs(app).edit().putString(LAKingsApp.COA_OWNER_PREF, owner).apply();
        ProExpInstance.setPrefDone(app, true);
    }

    /**
     * Leaves the owner signed in as registration and the start chain leave it: token and details
     * stored, and the owner's manifest chosen.
     */
    protected void signIn(String owner, String email, String name) {
        signedIn(owner);
        ProExpInstance.setDemoEmail(app, email);
        ProExpInstance.setDemoName(app, name);
        ProExpInstance.setFestVersion(0);
        ProExpInstance.getVerifyDemos().verify(app);
    }

    /**
     * The start chain's registration check, first of the session, with a plain activity in the
     * scanner's place (the chain passes the scanner as the context): gives the screen it opens.
     */
    protected Intent startChainOpens() {
        // Cleared so that this check runs as the session's first and opens a screen.
        LAKingsApp.getSession().pendingChecked = false;
        Activity scanner = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is started asynchronously, so it is waited for below.
        assertFalse(ProExpInstance.getVerifyDemos().verify(scanner));
        // peek leaves the intent queued, so getNextStartedActivity still returns it.
        waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        return shadowOf(scanner).getNextStartedActivity();
    }

    /**
     * Taps the settings board entry with this title and gives the intent it starts.
     */
    protected Intent boardEntry(int title) {
        SettingsBoardActivity board = Robolectric.buildActivity(SettingsBoardActivity.class).setup().get();
        RecyclerView list = board.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are made and bound through the adapter rather than laid out, so positions
            // beyond the screen can be reached too.
            View row = row(list, i);
            if (text(row, R.id.title).equals(app.getString(title))) {
                row.performClick();
                // Only the first entry with the title is tapped. The result is null if the tap
                // started nothing.
                return shadowOf(board).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + app.getString(title));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Checked before building, so a wrong screen fails with both class names.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T open(int boardTitle, Class<T> screen) {
        return start(screen, boardEntry(boardTitle));
    }

    /**
     * The fest as the scanner loads it at start.
     */
    protected void loadFest() {
        Response[] done = new Response[1];
        // init answers asynchronously. The array lets the callback hand back its response.
        ProExpInstance.init(app, new ProExpInstance.InitCallBack() {
            @Override
            public void onDone(Response response) {
                done[0] = response;
            }
        });
        waitFor(() -> done[0] != null);
        assertTrue(done[0].ok());
    }

    /**
     * What the scanner records when a COA's experience has been watched, then its reward unlock.
     */
    protected void watch(int coa) {
        // The second statement recounts, for the COA's reward, how many of its experiences were
        // viewed at least once. With three experiences and two of them watched, the count is 2.
        // Watching the same COA twice keeps it at 2.
        sql("UPDATE rewardExps SET viewCount=viewCount+1 WHERE id=?", coa);
        sql("UPDATE rewards SET experienceViewCount=(SELECT COUNT(*) FROM rewardExps e WHERE e.viewCount>0"
                + " AND e.rewardId=rewards.id) WHERE rewards.id IN (SELECT rewardId FROM rewardExps WHERE id=?)", coa);
        boolean[] done = new boolean[1];
        ProExpInstance.unlockRewards(app, coa, 1, result -> done[0] = true);
        waitFor(() -> done[0]);
    }

    protected void sql(String sql, Object... args) {
        DbContext dc = db();
        dc.execSQL(sql, args);
    }

    /**
     * A request made straight to the server, as another owner's phone would make it.
     */
    protected void post(String path, String owner, String... params) {
        Bundle dto = new Bundle();
        dto.putString("token", ProExpInstance.getAppToken(app));
        dto.putString("coa_owner", owner);
        // params are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) dto.putString(params[i], params[i + 1]);
        Response response = new NetClient(app).Open(NetClient.Method.POST, ProExpInstance.toProExpUrl(app, path), dto, null, null);
        assertTrue(response.ok());
    }

    /**
     * A list item, made and bound by the list's own adapter.
     */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder on each call, not a view the list shows. Clicks on it still reach the
        // adapter's listeners.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // A list with no adapter yet gives an empty list.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) titles.add(text(row(list, i), R.id.title));
        return titles;
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    protected static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * True when some text on the screen reads exactly this.
     */
    protected static boolean shows(View view, String text) {
        // Compares the whole text. Hidden views count too.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * The view of the dialog the screen shows, or null.
     */
    protected static View dialog(Activity activity) {
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            // Skips dialogs that are dismissed but still held by the fragment manager, and takes
            // the first one that is showing.
            if (f instanceof ProExpDialogFragment && f.isAdded() && !f.isRemoving() && f.getView() != null) return f.getView();
        }
        return null;
    }

    /**
     * Waits for the screen's dialog to say text, then taps its OK.
     */
    protected static void dialogSays(Activity activity, String text) {
        try {
            waitFor(() -> dialog(activity) != null && text(dialog(activity), R.id.text).equals(text));
        } catch (AssertionError e) {
            throw new AssertionError("expected dialog \"" + text + "\", shown: "
                    + (dialog(activity) == null ? "none" : text(dialog(activity), R.id.text)));
        }
        click(dialog(activity), R.id.ok);
    }

    protected void dialogSays(Activity activity, int text) {
        dialogSays(activity, app.getString(text));
    }
}
