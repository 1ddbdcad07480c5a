/*
 * Checks the jokes page. It waits for the server's jokes to load, checks the newest tab's order
 * and opens one joke's details. It then taps that joke's picture and checks that the image viewer
 * opens on the picture's URL and shows one image of one.
 */
package com.drabelix.reader.internal.forum;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.ForumJokeActivity;
import com.drabelix.reader.internal.activity.ImageCheckActivity;
import com.drabelix.reader.internal.activity.JokeDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumJokesTest extends ForumTestBase {

    /**
     * The text of a joke the test server serves; it finds that joke's row and is checked on the
     * details screen.
     */
    static final String CAT = "看书看到睡着的猫。";

    @Test
    public void jokesListOpenAJokeAndItsPicture() {
        final ForumJokeActivity jokes = start(ForumJokeActivity.class, openFromTab("joke_click"));
        final View root = jokes.getWindow().getDecorView();
        TestServer.waitFor("the jokes", () -> texts(root).contains(CAT));
        // the newest tab lists the newest first
        ListView newest = (ListView) find(root, "list_view");
        // texts flattens the list in child order, so the entry right after "书虫" is the next text
        // shown; that text must be the expected joke.
        assertEquals("我问书架上的书：你们累吗？书说：还好，一直被你搁着。", texts(newest).get(texts(newest).indexOf("书虫") + 1));

        View r = row(newest, CAT);
        newest.performItemClick(r, newest.indexOfChild(r) + newest.getFirstVisiblePosition(), 0);
        JokeDetailsActivity details = start(JokeDetailsActivity.class, shadowOf(jokes).getNextStartedActivity());
        assertTrue(texts(details.getWindow().getDecorView()).contains(CAT));

        // The picture is tapped inside the same row; the viewer's intent is started from the jokes
        // activity and carries the picture's URL in "url".
        find(r, "joke_img").performClick();
        Intent image = shadowOf(jokes).getNextStartedActivity();
        assertEquals("http://res.reader.example/joke/cat.png", image.getStringExtra("url"));
        ImageCheckActivity check = start(ImageCheckActivity.class, image);
        // The viewer's first text is its position over the count, which is "1/1" for a single
        // picture.
        assertEquals("1/1", texts(check.getWindow().getDecorView()).get(0));
    }
}
