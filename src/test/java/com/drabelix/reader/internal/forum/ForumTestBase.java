/*
 * Shares setup and view lookups among the forum tests. It starts the test server before each test
 * and keeps its State, which helpers seed with users and threads under that object's lock. Other
 * helpers reach screens through the tab host, assert the started class before building an
 * activity, and find views by resource name. They also flatten view trees into their texts, which
 * lets tests locate rows, buttons and menu items by what they show.
 */
package com.drabelix.reader.internal.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the forum tests share: a user of their own, a thread on the server, the forum tab's entries, finding views. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {

    /**
     * Set before each test; the server thread reads and writes the same object, so every helper
     * that changes or walks its lists holds its lock.
     */
    protected State state;

    @Before
    public void setUp() {
        state = TestServer.start();
    }

    /** A user of the test's own on the server, logged in on the app. */
    State.User login() {
        // The id comes from state.id() under the lock, so it does not collide with ids the server
        // hands out at the same time.
        State.User u = new State.User();
        synchronized (state) {
            u.uid = state.id();
            u.nickname = "用户" + u.uid;
            u.avatar = "https://res.reader.example/avatar/" + u.uid + ".png";
            state.users.add(u);
        }
        // Stored as the local user, which makes the app send this uid with its requests.
        new UserInfo().setUid(u.uid).setNickname(u.nickname).writeIntoLocal(RuntimeEnvironment.getApplication());
        return u;
    }

    State.Thread thread(String uid, String title) {
        State.Thread t = new State.Thread();
        synchronized (state) {
            t.id = state.id();
            t.uid = uid;
            t.title = title;
            t.text = "正文" + title;
            // created and updated take the same value, so a new thread has no later edit time.
            t.created = t.updated = System.currentTimeMillis();
            state.threads.add(t);
        }
        return t;
    }

    /** Opens the forum tab of the tabs, clicks the entry and returns the intent it starts. */
    static Intent openFromTab(String entry) {
        return openFromTab("forum", entry);
    }

    static Intent openFromTab(String tab, String entry) {
        Fragment f = tab(tab);
        find(f.getView(), entry).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click can be read only
        // once.
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    /** The tabs, on the named tab (forum, user...) as the user taps it; returns its fragment. */
    static Fragment tab(String tab) {
        // Each call builds a new tab host, which is the activity later intents are read from.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().visible().get();
        tabs.findViewById(id(tabs, "tab_" + tab)).performClick();
        // The fragment is added under "tag_" plus the tab's name only after the click, so the test
        // waits until the manager has it.
        TestServer.waitFor(tab + " tab", () -> tabs.getSupportFragmentManager().findFragmentByTag("tag_" + tab) != null);
        return tabs.getSupportFragmentManager().findFragmentByTag("tag_" + tab);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checking the class first makes a wrong navigation fail here with both class names, not
        // later on a missing view.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    static int id(Activity a, String name) {
        // Ids are looked up by name at run time; an unknown name gives 0, and findViewById(0)
        // finds nothing.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    static View find(View root, String name) {
        return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
    }

    /** The list's row that shows the text, scrolled to; null if no row shows it. */
    static View row(ListView list, String text) {
        // p starts at -1 so the rows on screen are searched before any scroll; each later position
        // is selected and the main looper idled so the list lays out its new children. For a
        // 30-row list with the text at row 25, the loop keeps selecting until that row is a child
        // and returns it.
        for (int p = -1; p < list.getCount(); p++) {
            if (p >= 0) {
                list.setSelection(p);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Whether the screen shows the nickname of a user the server has (the first of a list ordered on the server). */
    boolean showsAUser(View root) {
        // The screen's texts are read once, outside the lock, and then matched against every user
        // the server has.
        List<String> shown = texts(root);
        synchronized (state) {
            for (State.User u : state.users) {
                if (u.nickname != null && shown.contains(u.nickname)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The child of the group (a menu's item) that shows the text. */
    static View item(ViewGroup group, String text) {
        // Only direct children are tried, but each one's whole subtree is searched for the text.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first in child order; a TextView, including an EditText or Button, gives its text and
     * its children are not walked.
     */
    static List<String> texts(View v) {
        List<String> all = new ArrayList<String>();
        if (v instanceof TextView) {
            all.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return all;
    }

    static View button(View root, String text) {
        // Matches only exact text, and the first match in depth-first order wins; null when
        // nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Clicks the named button of the dialog shown last. */
    static void confirm(String text) {
        // If the latest dialog has no view showing the text, button returns null and the click
        // throws, failing the test.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    List<State.Comment> comments(State.Thread t) {
        List<State.Comment> list = new ArrayList<State.Comment>();
        synchronized (state) {
            for (State.Comment c : state.comments) {
                // The matches are copied into a new list under the lock, so callers can count them
                // without holding it.
                if (c.threadId.equals(t.id)) {
                    list.add(c);
                }
            }
        }
        return list;
    }
}
