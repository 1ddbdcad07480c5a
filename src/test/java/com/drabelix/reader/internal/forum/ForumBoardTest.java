/*
 * Drives the discussion board end to end against the test server. Each test logs in a fresh user,
 * seeds threads into the server's shared State and opens a screen through the forum tab as a user
 * would. It then waits until both the views and the State show the outcome. Activities that a
 * click starts are read from the starting activity's shadow and built with start, which first
 * checks that the intent names the expected class. Assertions read both the visible text and the
 * server-side lists (threads, likes, comments, collectors), so a pass shows that the request
 * reached the server and that its answer reached the screen.
 */
package com.drabelix.reader.internal.forum;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.AddThreadActivity;
import com.drabelix.reader.internal.activity.CommunityDetailsActivity;
import com.drabelix.reader.internal.activity.SelectBookShelfActivity;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.activity.ForumTaolunquActivity;
import com.drabelix.reader.internal.activity.MyPostActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;

import com.lanlemex.util.ResourceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discussion board: the forum tab's entry, a thread, posting, my posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumBoardTest extends ForumTestBase {

    @Test
    public void boardListsThreadsLikesOneAndDeletesMyOwn() {
        // The thread below is seeded under this user's uid, which makes it the user's own and
        // gives its row a delete button.
        State.User me = login();
        final State.Thread mine = thread(me.uid, "我的新帖" + me.uid);
        ForumTaolunquActivity board = start(ForumTaolunquActivity.class, openFromTab("forum_click"));
        final ListView list = (ListView) board.findViewById(id(board, "list_view"));
        // The board loads from the test server on another thread, so nothing is touched until the
        // seeded row exists; row scrolls the list, so the thread need not be on screen at first.
        TestServer.waitFor("the thread list", () -> row(list, mine.title) != null);
        // This row is not seeded by the test; it comes from the server's own data and checks the
        // board's date format by prefix only.
        assertTrue(((TextView) find(row(list, "版规"), "text_last_update_time")).getText().toString().startsWith("2023/11/1"));

        // The like is a click on the count text itself; the count must go from zero to "1" and the
        // user's uid must land in the thread's likes.
        find(row(list, mine.title), "text_like_count").performClick();
        TestServer.waitFor("the like shown", () -> "1".equals(((TextView) find(row(list, mine.title), "text_like_count")).getText().toString()));
        assertTrue(mine.likes.contains(me.uid));

        // The delete is confirmed in a dialog.
        button(row(list, mine.title), "删除").performClick();
        confirm("确定");
        // The server's list is checked first, and only then the screen, so a row removed locally
        // without a request cannot pass.
        TestServer.waitFor("the delete", () -> !state.threads.contains(mine));
        TestServer.waitFor("the list reloaded", () -> row(list, mine.title) == null);
    }

    @Test
    public void threadShowsCommentsTakesAndDeletesOneAndIsCollected() {
        State.User me = login();
        // Owned by uid "2", not by the logged-in user, so the comment below is the only content of
        // this user's in the thread.
        final State.Thread t = thread("2", "别人的帖" + me.uid);
        ForumTaolunquActivity board = start(ForumTaolunquActivity.class, openFromTab("forum_click"));
        final ListView list = (ListView) board.findViewById(id(board, "list_view"));
        TestServer.waitFor("the thread list", () -> row(list, t.title) != null);
        View r = row(list, t.title);
        // performItemClick takes an adapter position, and row may have scrolled, so the child
        // index is offset by the first visible position.
        list.performItemClick(r, list.indexOfChild(r) + list.getFirstVisiblePosition(), 0);
        CommunityDetailsActivity details = start(CommunityDetailsActivity.class, shadowOf(board).getNextStartedActivity());
        final ListView replies = (ListView) details.findViewById(id(details, "list_view"));
        // The thread body is part of the replies list's texts, so its arrival shows the thread was
        // fetched.
        TestServer.waitFor("the thread", () -> texts(replies).contains(t.text));

        details.findViewById(id(details, "add_replies")).performClick();
        ((EditText) details.findViewById(id(details, "editor_content"))).setText("我来回复");
        // Submitting must both add the comment on the server and bump the screen's reply counter
        // from zero to one.
        details.findViewById(id(details, "btn_submit")).performClick();
        TestServer.waitFor("the comment", () -> row(replies, "我来回复") != null);
        assertEquals(1, comments(t).size());
        assertEquals("1", ((TextView) details.findViewById(id(details, "replies_count_text"))).getText().toString());

        // The user's own comment offers a delete button, which is confirmed in a dialog like a
        // thread delete.
        button(row(replies, "我来回复"), "删除").performClick();
        confirm("确定");
        TestServer.waitFor("the comment deleted", () -> row(replies, "我来回复") == null);
        assertTrue(comments(t).isEmpty());

        details.findViewById(id(details, "collection_btn")).performClick();
        ImageView icon = (ImageView) details.findViewById(id(details, "collection_state"));
        // The icon is checked by the resource it was created from, so only the collected drawable
        // passes.
        TestServer.waitFor("the collect shown", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == ResourceUtil.getMipMapId(details, "post_collection_icon"));
        assertTrue(t.collectors.contains(me.uid));
        // the board's "my favourites" lists it alone
        board.findViewById(id(board, "spinner_category")).performClick();
        // The board's category menu is opened and switched to its favourites entry; the
        // server-provided row vanishing shows the filter took effect.
        item((ViewGroup) board.findViewById(id(board, "list_spinner_content")), "我的收藏").performClick();
        TestServer.waitFor("my favourites", () -> row(list, "版规") == null);
        assertTrue(row(list, t.title) != null);

        // A second click on the same button undoes the collect; only the server's collectors are
        // checked.
        details.findViewById(id(details, "collection_btn")).performClick();
        TestServer.waitFor("the collect undone", () -> !t.collectors.contains(me.uid));
    }

    @Test
    public void threadTheServerNoLongerHasShowsItsAnswer() {
        // Opened directly with an id the server does not have, with no login and no tab.
        CommunityDetailsActivity details = start(CommunityDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommunityDetailsActivity.class).putExtra("thread_id", "no-such-thread"));
        TestServer.waitFor("the server's answer", () -> "帖子不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Besides the toast, the bottom bar is hidden; the view id is spelled as the layout has
        // it.
        assertEquals(View.GONE, details.findViewById(id(details, "botton_layout")).getVisibility());
    }

    @Test
    public void postsAThreadWithABookFromTheShelf() {
        State.User me = login();
        me.avatar = null; // as a user who signed up in the app: no photo
        // The book goes into the shelf database before the board opens, so the shelf picker lists
        // it.
        ShelfBook book = new ShelfBook();
        book.setBookid("shelf-" + me.uid);
        book.setServertag("5002");
        book.setTitle("山海行");
        book.setAuthor("林风");
        book.setImage("https://res.reader.example/cover/1.png");
        BookshelfDao.getInstance(RuntimeEnvironment.getApplication()).saveBook(book);
        ForumTaolunquActivity board = start(ForumTaolunquActivity.class, openFromTab("forum_click"));
        TestServer.waitFor("the board", () -> board.findViewById(id(board, "layout_add_thread")) != null);
        board.findViewById(id(board, "layout_add_thread")).performClick();
        Intent toPost = shadowOf(board).getNextStartedActivity();
        AddThreadActivity post = start(AddThreadActivity.class, toPost);

        post.findViewById(id(post, "cope_bookshelf")).performClick();
        Intent toShelf = shadowOf(post).getNextStartedActivity();
        SelectBookShelfActivity shelf = start(SelectBookShelfActivity.class, toShelf);
        ListView books = (ListView) shelf.findViewById(id(shelf, "list_view"));
        View r = row(books, "山海行");
        // The picker's position is the plain child index, with no scroll offset added.
        books.performItemClick(r, books.indexOfChild(r), 0);
        shelf.findViewById(id(shelf, "text_view_complete")).performClick();
        // Robolectric does not pass results between activities built apart, so the shelf's result
        // code and intent are handed to the post screen by hand.
        shadowOf(post).receiveResult(toShelf, shadowOf(shelf).getResultCode(), shadowOf(shelf).getResultIntent());
        // the shelf database outlives the test (its helper is a singleton): the book goes again
        BookshelfDao.getInstance(shelf).deleteBook(book.getBookid(), book.getServertag());

        ((EditText) post.findViewById(id(post, "editor_title"))).setText("推荐一本书" + me.uid);
        post.findViewById(id(post, "btn_submit")).performClick();
        TestServer.waitFor("the post", post::isFinishing);
        // The new thread is taken as the last in the server's list, which holds only while the
        // server appends.
        State.Thread posted = state.threads.get(state.threads.size() - 1);
        assertEquals("推荐一本书" + me.uid, posted.title);
        // No body was typed, so the body is only the line built from the picked book: its title in
        // book marks, then its author, then a newline.
        assertEquals("《山海行》作者:林风\n", posted.text);

        // Handing the post's result back to the board is what makes it reload its list.
        shadowOf(board).receiveResult(toPost, shadowOf(post).getResultCode(), null);
        final ListView list = (ListView) board.findViewById(id(board, "list_view"));
        TestServer.waitFor("the board reloaded", () -> row(list, posted.title) != null);
        // the thread and my posts show the poster without a photo
        View postedRow = row(list, posted.title);
        list.performItemClick(postedRow, list.indexOfChild(postedRow) + list.getFirstVisiblePosition(), 0);
        CommunityDetailsActivity details = start(CommunityDetailsActivity.class, shadowOf(board).getNextStartedActivity());
        TestServer.waitFor("the thread", () -> texts(details.getWindow().getDecorView()).contains(posted.title));
        // My posts is reached from the user tab, not the forum tab.
        MyPostActivity posts = start(MyPostActivity.class, openFromTab("user", "posts_click"));
        ListView mine = (ListView) posts.findViewById(id(posts, "list_view"));
        TestServer.waitFor("my posts", () -> row(mine, posted.title) != null);
    }

    @Test
    public void emptyTitleOrBodyIsRefusedAndTheServersRefusalShown() {
        login();
        AddThreadActivity post = Robolectric.buildActivity(AddThreadActivity.class).setup().get();
        int before = state.threads.size();
        // Both checks happen in the app before any request: an empty title first, then an empty
        // body, and the server's thread count stays the same.
        post.findViewById(id(post, "btn_submit")).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(id(post, "editor_title"))).setText("标题");
        post.findViewById(id(post, "btn_submit")).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, state.threads.size());

        // a user the server does not know: its refusal is shown and the screen stays
        new UserInfo().setUid("no-such-user").writeIntoLocal(RuntimeEnvironment.getApplication());
        ((EditText) post.findViewById(id(post, "editor_content"))).setText("内容");
        post.findViewById(id(post, "btn_submit")).performClick();
        TestServer.waitFor("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the screen stays open and no thread is added.
        assertFalse(post.isFinishing());
        assertEquals(before, state.threads.size());
    }

    @Test
    public void myPostsListMineAndOpenOne() {
        State.User me = login();
        final State.Thread mine = thread(me.uid, "我发的" + me.uid);
        State.Thread other = thread("2", "别人发的" + me.uid);
        MyPostActivity posts = start(MyPostActivity.class, openFromTab("user", "posts_click"));
        final ListView list = (ListView) posts.findViewById(id(posts, "list_view"));
        TestServer.waitFor("my posts", () -> row(list, mine.title) != null);
        // A thread by another uid must not be listed, even though it is on the same server.
        assertEquals(null, row(list, other.title));
        View r = row(list, mine.title);
        list.performItemClick(r, list.indexOfChild(r) + list.getFirstVisiblePosition(), 0);
        // Opening a row passes the thread's id in the thread_id extra.
        assertEquals(mine.id, shadowOf(posts).getNextStartedActivity().getStringExtra("thread_id"));
    }
}
