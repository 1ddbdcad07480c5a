/*
 * Checks the forum tab's entries that lead to other screens: the Tieba web page, the hot-user and
 * star lists, a game web page, the shop and the task wall. Each screen is opened from the intent
 * the tab started, using ForumTestBase's helpers (start, openFromTab, tab, find, login, state).
 * Web pages are checked by the shadow WebView's last loaded URL, with expected URLs passed through
 * HttpHunter.route so they match the routing the app's requests go through. The game test also
 * ties the server's token, the signed v_token header and the JavaScript bridge together and checks
 * how the page handles links.
 */
package com.drabelix.reader.internal.forum;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.ForumTiebaActivity;
import com.drabelix.reader.internal.activity.GameWebViewActivity;
import com.drabelix.reader.internal.activity.StarListActivity;
import com.drabelix.reader.internal.activity.UserFollowListActivity;
import com.drabelix.reader.internal.entity.JSInterface;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.util.Md5Util;
import com.lanlemex.http.HttpHunter;
import com.zalnonor.social.ZalnoNorConfig;
import com.zalnonor.social.model.ZalnoNorConfigOption;
import com.zalnonor.social.view.ZalnoNorMainActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum tab's other entries: Tieba, hot users, stars, games, the shop, the task wall. */
@RunWith(RobolectricTestRunner.class)
public class ForumPagesTest extends ForumTestBase {

    @Test
    public void tiebaPageOpensTheForumsWebPage() {
        ForumTiebaActivity tieba = start(ForumTiebaActivity.class, openFromTab("tieba_click"));
        WebView web = (WebView) find(tieba.getWindow().getDecorView(), "webview");
        // Only the prefix is compared, because the forum keyword follows kw= in the URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://tieba.baidu.com/mo/m?kw="));
    }

    @Test
    public void hotUsersAndStarsAreListed() {
        // The lists are requested as the logged-in user.
        login();
        UserFollowListActivity hot = start(UserFollowListActivity.class, openFromTab("hot_user_click"));
        // The lists load asynchronously, so the test waits for a user row instead of checking
        // right after start.
        TestServer.waitFor("the hot users", () -> showsAUser(hot.getWindow().getDecorView()));
        StarListActivity stars = start(StarListActivity.class, openFromTab("star_list_click"));
        final View root = stars.getWindow().getDecorView();
        TestServer.waitFor("the stars", () -> showsAUser(root));
    }

    @Test
    public void gameOpensWithTheServersTokenAndSignedHeader() {
        State.User me = login();
        // The user's uid, type and avatar are written into local storage before the forum tab is
        // built.
        new UserInfo().setUid(me.uid).setUtype("10000").setImage(me.avatar).writeIntoLocal(RuntimeEnvironment.getApplication());
        Fragment forum = tab("forum");
        final RecyclerView games = (RecyclerView) find(forum.getView(), "game_list");
        // Two entries in the grid means the game list has arrived, so the click below has a child
        // to hit.
        TestServer.waitFor("the game grid", () -> games.getChildCount() == 2);
        // Clicking the first child opens game 1, which the URL check below relies on.
        games.getChildAt(0).performClick();
        GameWebViewActivity game = start(GameWebViewActivity.class, shadowOf(forum.getActivity()).getNextStartedActivity());
        final WebView web = (WebView) find(game.getWindow().getDecorView(), "webview");
        TestServer.waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);

        assertEquals(HttpHunter.route("https://api.service.example/game/play/1"), shadowOf(web).getLastLoadedUrl());
        String token = state.user(me.uid).token;
        // Opening the game stores the token the server issued to this user under getPassword2.
        assertEquals(token, PreferenceStore.getPassword2(game));
        JSInterface js = (JSInterface) shadowOf(web).getJavascriptInterface("AppJS");
        // The header is md5(uid + token + time), with the time the bridge reports, so page and
        // bridge sign with the same moment.
        assertEquals(Md5Util.md5(me.uid + token + js.getTime()), shadowOf(web).getLastAdditionalHttpHeaders().get("v_token"));
        // The bridge hands the page the same signed value that was sent as the header.
        assertEquals(js.getV_token(), shadowOf(web).getLastAdditionalHttpHeaders().get("v_token"));

        // A link in the game's site opens in the page; another site's opens outside, away from
        // the bridge. Mixed content is refused.
        String inSite = HttpHunter.route("https://api.service.example/game/play/2");
        // A link on the game's own site is loaded into the same web view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inSite);
        // A link to another site starts an outside activity with the URL as its data, so that page
        // never gets the AppJS bridge.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/");
        assertEquals(inSite, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://elsewhere.example/", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Back from another screen, the page is where the user left it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        // A pause and resume must not reload a different page, so the last loaded URL stays the
        // in-site link.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        assertEquals(inSite, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shopOpensItsPage() {
        GameWebViewActivity shop = start(GameWebViewActivity.class, openFromTab("shop_click"));
        WebView web = (WebView) find(shop.getWindow().getDecorView(), "webview");
        // The shop reuses GameWebViewActivity and loads the shop index page.
        assertEquals(HttpHunter.route("https://api.service.example/mobile/shop/index"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void taskEntryOpensTheTaskWall() {
        State.User me = login();
        // what InitializeService does at the start for the task wall's SDK
        ZalnoNorConfig.getInstance().initialize(RuntimeEnvironment.getApplication(), "YOUR_ZALNONOR_APP_ID", "YOUR_ZALNONOR_APP_SECRET",
                new ZalnoNorConfigOption().setUserId(me.uid));
        // The SDK finishes initializing asynchronously; the task entry needs it ready.
        TestServer.waitFor("the task wall's SDK", () -> ZalnoNorConfig.getInstance().isSdkInitSuccess());
        Fragment forum = tab("forum");
        find(forum.getView(), "task_click").performClick();
        // The SDK starts its screen from the application, so the wait watches the application's
        // started activities; peek leaves the intent queued for the get below.
        TestServer.waitFor("the task wall", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && ZalnoNorMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        ZalnoNorMainActivity wall = start(ZalnoNorMainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WebView page = (WebView) find(wall.getWindow().getDecorView(), "ad_public_wall_wv");
        // The wall page URL carries the app id, the ad space and the logged-in uid as userid.
        assertEquals(HttpHunter.route("https://h5.zalnonor.example/apps/YOUR_ZALNONOR_APP_ID/adSpaces/YOUR_TASK_WALL_APP_ID/ads?userid=" + me.uid),
                shadowOf(page).getLastLoadedUrl());
    }
}
