package com.zalnonor.social;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.drabelix.reader.internal.TestServer;
import com.lanlemex.http.HttpHunter;
import com.zalnonor.social.controller.ZalnoNorOffer;
import com.zalnonor.social.controller.ZalnoNorTaskWall;
import com.zalnonor.social.listener.ZalnoNorConfigListener;
import com.zalnonor.social.listener.ZalnoNorGetOfferListener;
import com.zalnonor.social.listener.ZalnoNorTaskWallListener;
import com.zalnonor.social.model.ZalnoNorConfigOption;
import com.zalnonor.social.view.ZalnoNorMainActivity;
import com.zalnonor.social.view.fragment.ZalnoNorBaseWebViewFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import stubs.server.State;
import stubs.server.TaskWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskWallTest {

    @Test
    public void wallOpensAnOfferAndSharesItThroughTheStandIns() throws Exception {
        final State state = TestServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        final String[] events = {"", ""};
        ZalnoNorConfig.getInstance().initialize(app, "YOUR_ZALNONOR_APP_ID", "YOUR_ZALNONOR_APP_SECRET",
                new ZalnoNorConfigOption().setUserId("1").setZalnoNorConfigListener(new ZalnoNorConfigListener() {
                    @Override
                    public void onInitConfigSuccess() {
                        events[0] += "config ";
                    }

                    @Override
                    public void onInitConfigFailure(String error) {
                        events[0] += error;
                    }
                }));
        TestServer.waitFor("config", () -> events[0].length() > 0);
        assertEquals("config ", events[0]);

        // The community page's task entry: the wall is made on the app context, then shown.
        ZalnoNorTaskWall wall = new ZalnoNorTaskWall(app, "YOUR_TASK_WALL_APP_ID", new ZalnoNorTaskWallListener() {
            @Override
            public void onTaskWallInitSuccess() {
                ZalnoNorOffer.getOffer(new ZalnoNorGetOfferListener() {
                    @Override
                    public void onGetOfferSuccess(long availablePoints) {
                        events[1] += "points " + availablePoints + " ";
                    }

                    @Override
                    public void onGetOfferFailure(String error) {
                        events[1] += error;
                    }
                });
            }

            @Override
            public void onTaskWallShow() {
            }

            @Override
            public void onTaskWallClose() {
            }

            @Override
            public void onTaskWallError(String error) {
                events[1] += error;
            }

            @Override
            public void onReceiveNewTask(int newTaskCount, String sampleNewTaskName, String sampleAdName) {
                events[1] += "new " + newTaskCount + " " + sampleNewTaskName + " ";
            }
        });
        wall.showAd();
        final Intent[] started = new Intent[1];
        TestServer.waitFor("the wall screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(events[1], events[1].contains("new 2 山海行全本免费读"));
        ZalnoNorMainActivity wallScreen = Robolectric.buildActivity(ZalnoNorMainActivity.class, started[0]).setup().get();
        assertEquals("任务墙", ((TextView) wallScreen.findViewById(R.id.ad_public_wall_title_tv)).getText().toString());
        WebView wallView = wallScreen.findViewById(R.id.ad_public_wall_wv);
        String wallUrl = shadowOf(wallView).getLastLoadedUrl();
        assertEquals(HttpHunter.route("https://h5.zalnonor.example/apps/YOUR_ZALNONOR_APP_ID/adSpaces/YOUR_TASK_WALL_APP_ID/ads?userid=1"), wallUrl);

        // The page the wall shows lists the offers; tapping one hands it to the page's script object.
        String page;
        try (InputStream in = new URL(wallUrl).openStream()) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertTrue(page, page.contains("山海行全本免费读 +20快币"));
        JSONArray offers = new JSONArray(page.substring(page.indexOf("var offers = ") + 13, page.indexOf(";</script>")));
        ((ZalnoNorBaseWebViewFragment.JsBridge) shadowOf(wallView).getJavascriptInterface("zalnonor"))
                .openAdDetail(offers.getJSONObject(0).toString());
        Intent detailIntent = shadowOf(wallScreen).getNextStartedActivity();
        assertNotNull(detailIntent);
        ZalnoNorMainActivity detail = Robolectric.buildActivity(ZalnoNorMainActivity.class, detailIntent).setup().get();
        assertEquals(HttpHunter.route("https://h5.zalnonor.example/ads/9001"),
                shadowOf((WebView) detail.findViewById(R.id.ad_public_detail_wv)).getLastLoadedUrl());
        assertEquals("20快币", ((TextView) detail.findViewById(R.id.ad_public_detail_firstline_two_tv)).getText().toString());

        // Share to a QQ group: the service allows it, the QQ stand-in answers that QQ is missing.
        TextView qq = detail.findViewById(R.id.ad_public_share_tv1);
        assertEquals("QQ群", qq.getText().toString());
        qq.performClick();
        TestServer.waitFor("the share's end", () -> "已取消分享".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.waitFor("the share's points", () -> points(state).contains("cancel_share"));
        assertTrue(points(state).startsWith("start_share YOUR_TASK_WALL_APP_ID,9001,"));
    }

    private static String points(State state) {
        StringBuilder sb = new StringBuilder();
        synchronized (state) {
            for (TaskWall.Point point : state.wall.points) {
                sb.append(point.point).append(' ').append(point.values).append('\n');
            }
        }
        return sb.toString();
    }
}
