/*
 * Covers the older forum screens. One test goes from the older board into a thread and adds a
 * reply. After that reply the thread offers a full reply list, which is then opened. Another test
 * checks that the older hot-user screen lists a user the server has. The flow matches the newer
 * tests: seed the server State, build the screen, wait for server data, and hand results between
 * activities by hand.
 */
package com.drabelix.reader.internal.forum;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.AddReplyForThreadActivity;
import com.drabelix.reader.internal.activity.ForumActivity;
import com.drabelix.reader.internal.activity.ForumHotUserActivity;
import com.drabelix.reader.internal.activity.ThreadDetailActivity;
import com.drabelix.reader.internal.activity.ThreadReplyListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The older forum screens the code still holds; nothing in the app starts ForumActivity or ForumHotUserActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForumOldChainTest extends ForumTestBase {

    @Test
    public void olderBoardOpensAThreadTakesAReplyAndListsAllReplies() {
        final State.User me = login();
        final State.Thread t = thread("2", "旧版帖子" + me.uid);
        // The test server reads State on its own thread, so seeding holds the same lock the other
        // helpers hold.
        synchronized (state) {
            for (int i = 0; i < 10; i++) {
                State.Comment c = new State.Comment();
                c.id = state.id();
                c.threadId = t.id;
                // Ten replies by uid "1", numbered from "楼层0", so the thread already has more
                // replies than this user adds.
                c.uid = "1";
                c.text = "楼层" + i;
                c.created = System.currentTimeMillis();
                state.comments.add(c);
            }
        }
        // Built directly, because no tab entry is taken here.
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().visible().get();
        final ListView list = (ListView) forum.findViewById(id(forum, "list_view"));
        TestServer.waitFor("the older board", () -> row(list, t.title) != null);
        View r = row(list, t.title);
        list.performItemClick(r, list.indexOfChild(r) + list.getFirstVisiblePosition(), 0);

        final ThreadDetailActivity detail = start(ThreadDetailActivity.class, shadowOf(forum).getNextStartedActivity());
        final View root = detail.getWindow().getDecorView();
        // The first seeded reply appearing shows that both the thread and its replies have loaded.
        TestServer.waitFor("the thread and its replies", () -> texts(root).contains("楼层0"));
        detail.findViewById(id(detail, "btn_add_reply")).performClick();
        Intent toReply = shadowOf(detail).getNextStartedActivity();
        AddReplyForThreadActivity reply = start(AddReplyForThreadActivity.class, toReply);
        ((EditText) reply.findViewById(id(reply, "editor_content"))).setText("旧版回复");
        reply.findViewById(id(reply, "btn_submit")).performClick();
        // The reply screen finishes once the server accepts the post, making eleven comments with
        // the ten seeded.
        TestServer.waitFor("the reply", reply::isFinishing);
        assertEquals(11, comments(t).size());

        // Only with the reply's result does the thread screen reload and then offer its
        // more-replies bar.
        shadowOf(detail).receiveResult(toReply, shadowOf(reply).getResultCode(), null);
        TestServer.waitFor("more replies offered", () -> detail.findViewById(id(detail, "layout_more_reply")).getVisibility() == View.VISIBLE);
        detail.findViewById(id(detail, "btn_more_reply")).performClick();
        // The more-replies button must start ThreadReplyListActivity, which lists the seeded
        // replies.
        ThreadReplyListActivity all = start(ThreadReplyListActivity.class, shadowOf(detail).getNextStartedActivity());
        final ListView replies = (ListView) all.findViewById(id(all, "list_view"));
        TestServer.waitFor("the reply list", () -> row(replies, "楼层0") != null);
    }

    @Test
    public void hotUsersAreListed() {
        login();
        ForumHotUserActivity hot = Robolectric.buildActivity(ForumHotUserActivity.class).setup().visible().get();
        final View root = hot.getWindow().getDecorView();
        // showsAUser passes when any nickname the server holds is on screen.
        TestServer.waitFor("the hot users", () -> showsAUser(root));
    }
}
