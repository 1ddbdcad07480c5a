/*
 * Covers what the book reader does when a book cannot be loaded. The first test opens an online
 * book that the test server does not have and waits for the failure toast. The second opens a file
 * from another app through a URI that has no file behind it, and checks that the reader closes
 * itself during setup.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.net.Uri;

import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.json.entity.StoreBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** The reader's error paths: what it does when a book can't be had. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @Before
    public void setUp() {
        // Each test needs the server running before an activity is built, because the online
        // test's catalog request goes to it as soon as the activity starts.
        TestServer.start();
    }

    @Test
    public void aBookTheServerDoesNotHaveShowsTheCatalogFailure() {
        StoreBook gone = new StoreBook();
        gone.setBookid("9999");
        gone.setTitle("无此书");
        gone.setServertag("server");
        // The "from" extra set to "from_book_online" and a StoreBook extra send the reader down
        // the online path; setup() runs the lifecycle through resume.
        Robolectric.buildActivity(BookReaderActivity.class, new Intent().putExtra("from", "from_book_online")
                .putExtra("store_book", gone)).setup().visible();
        // The catalog request fails off the main thread, so the test polls the latest toast rather
        // than asserting at once.
        TestServer.waitFor("the failure shown", () -> "获取在线目录失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMissingFileFromAnotherAppClosesTheReader() {
        // This file is never created under the app's files directory, so the URI points at
        // nothing.
        File missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "不存在.txt");
        BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(missing), "text/plain")).setup().get();
        // No waiting is needed: the reader finishes within setup().
        assertTrue(reader.isFinishing());
    }
}
