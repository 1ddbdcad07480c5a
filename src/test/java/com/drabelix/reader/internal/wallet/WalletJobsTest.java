/*
 * Robolectric tests that drive the wallet jobs of the app against the in-process TestServer and
 * check both the screens and the server's State. setUp puts one user with known coin fields on the
 * server and writes the same uid and username into the app's local user info. Each test then
 * reaches its screen through open or click: they build a fresh TabHostActivity, select the me tab,
 * click an entry by id, and build whatever Activity the tabs started. The static helpers find
 * views by resource name or by visible text. tearDown resets the pay task's result status because
 * some tests change it.
 */
package com.drabelix.reader.internal.wallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.EarnExplainActivity;
import com.drabelix.reader.internal.activity.MyWalletActivity;
import com.drabelix.reader.internal.activity.PraiseListActivity;
import com.drabelix.reader.internal.activity.RechargeActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.activity.WebViewActivity;
import com.drabelix.reader.internal.entity.InviteListInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.wxapi.WXPayEntryActivity;
import com.lanlemex.widget.PTRListView;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet jobs, each from where the user starts it (the me tab). */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * Made fresh in every setUp and added to the server's user list; tests change its fields
     * directly to shape the server's answers and read them back to see what the server did.
     */
    private State.User user;

    @Before
    public void setUp() {
        // st.id() hands out the fresh id that becomes the user's uid.
        State st = TestServer.start();
        user = new State.User();
        user.uid = st.id();
        user.username = "wallet" + user.uid;
        user.password = "123456";
        // With these three fields the screens are expected to show 620 coins (600 + 50 − 30), the
        // number most tests assert first.
        user.rechargeCoins = 600;
        user.giveCoins = 50;
        user.costCoins = 30;
        st.users.add(user);
        // The app takes its uid from this local record, so the server must know the same user;
        // walletOfAUserTheServerDoesNotKnowShowsItsError removes it to see the error path.
        new UserInfo().setUid(user.uid).setUsername(user.username).writeIntoLocal(RuntimeEnvironment.getApplication());
    }

    /** The me tab of the tabs, with its entry of the given id clicked: the screen it opens. */
    private Activity open(String entry) {
        Activity tabs = click(entry);
        // peek waits without taking the Intent off the queue; the next line takes it, so a later
        // peek sees only Intents started after this one.
        TestServer.waitFor(entry + " opening its screen", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        return start(shadowOf(tabs).getNextStartedActivity());
    }

    /** The tabs on the me tab, with its entry of the given id clicked. */
    private static Activity click(String entry) {
        // A new TabHostActivity on every call, so the two clicks in signInOnceADay act on separate
        // tab screens.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        tabs.findViewById(id(tabs, "tab_user")).performClick();
        // The entry must exist and be shown before it is clicked; clicking earlier would throw on
        // a null view or click a hidden one.
        TestServer.waitFor("me tab", () -> tabs.findViewById(id(tabs, entry)) != null && tabs.findViewById(id(tabs, entry)).isShown());
        tabs.findViewById(id(tabs, entry)).performClick();
        return tabs;
    }

    private static Activity start(Intent next) {
        // Building with the Intent passes its extras to the new screen, as a real start would.
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    /** The user's one recharge order on the server. */
    private State.Order order() {
        State.Order found = null;
        // Scans every order on the server and keeps only this user's. Two orders fail the
        // assertNull, and none gives null, which callers poll on while the app is still placing
        // the order.
        for (State.Order o : TestServer.state().orders) {
            if (o.uid.equals(user.uid)) {
                assertNull(found);
                found = o;
            }
        }
        return found;
    }

    @After
    public void tearDown() {
        // The status stays set after a test ends, so a "9000" set by one test would otherwise
        // carry into the next.
        PayTask.setResultStatus("6001");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only an explicit Intent works here: getComponent() is null for an implicit one, and
            // this line then throws NullPointerException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test as an assertion error instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static int id(Activity a, String name) {
        // Ids are looked up by name at run time. A misspelt name gives 0 from getIdentifier
        // instead of a compile error.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    static TextView text(Activity a, String name) {
        return (TextView) a.findViewById(id(a, name));
    }

    /** Whether a visible text on the screen contains the given text. */
    static boolean shows(View v, String part) {
        // Any TextView subclass counts, buttons included. isShown() also requires every ancestor
        // to be visible, and the match is a substring, so "签到" also matches "签到成功，获得10快币".
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) {
            return true;
        }
        // Depth-first through the children; it returns on the first match.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Finds the visible text with the given words and clicks it, or the row that holds it. */
    static View find(View v, String words) {
        // Unlike shows, the text must match exactly. The first visible TextView found depth-first
        // is returned, or null when there is none; nothing is clicked here.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(words)) {
            return v;
        }
        // The instanceof test sits in the loop condition, so a plain view runs the loop zero
        // times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void tap(View root, String words) {
        // find must succeed: a null result throws NullPointerException at the next line.
        View v = find(root, words);
        // Climbs from the text to the nearest clickable ancestor, so a label inside a list row or
        // dialog item clicks that row.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static boolean shows(Activity a, String part) {
        // Starts at the decor view so the search covers the whole window, including the action
        // bar.
        return shows(a.getWindow().getDecorView(), part);
    }

    @Test
    public void walletShowsCoinsAndRecords() {
        // One record of each kind; the recharge of 6 is expected as "充值6.0元" in the list shown
        // first. The give and cost records are expected only after their tabs are clicked.
        record("recharge", null).money = 6;
        record("give", "签到");
        record("cost", "7天免广告");
        Activity wallet = open("wallet_click");
        assertEquals(MyWalletActivity.class, wallet.getClass());
        TestServer.waitFor("coins", () -> "620".equals(text(wallet, "count_text").getText().toString()));
        TestServer.waitFor("recharge record", () -> shows(wallet, "充值6.0元"));
        wallet.findViewById(id(wallet, "give_click")).performClick();
        TestServer.waitFor("give record", () -> shows(wallet, "签到"));
        wallet.findViewById(id(wallet, "cost_click")).performClick();
        TestServer.waitFor("cost record", () -> shows(wallet, "7天免广告"));
    }

    @Test
    public void rechargeByAlipayShowsTheServersUnpaidAnswer() {
        // The pay task is told to report "9000", but the server's order stays unpaid, so the
        // result screen must follow the server: "支付失败" and still 620 coins.
        Activity recharge = chooseItem();
        TestServer.waitFor("coins", () -> "620".equals(text(recharge, "my_wallet_text").getText().toString()));
        PayTask.setResultStatus("9000");
        confirm(recharge, "ali_pay_click");
        TestServer.waitFor("pay result", () -> shadowOf(recharge).peekNextStartedActivity() != null);
        Activity result = start(shadowOf(recharge).getNextStartedActivity());
        assertEquals("支付失败", text(result, "result_text").getText().toString());
        State.Order order = order();
        // Item "2" is the one chooseItem picks at grid position 1.
        assertEquals("2", order.itemId);
        assertFalse(order.paid);
        assertEquals(620, user.coins());
    }

    /** Clicks the given button of the dialog shown last. */
    private static void confirm(Activity a, String button) {
        // The button lives in the dialog, but its id is resolved through the activity's resources.
        // With no dialog shown, getLatestDialog() gives null and this throws.
        ShadowDialog.getLatestDialog().findViewById(id(a, button)).performClick();
    }

    @Test
    public void buyAdFreeTimeWithCoins() {
        Activity privilege = open("vip_click");
        TestServer.waitFor("items and coins", () -> shows(privilege, "30天免广告") && "620".equals(text(privilege, "my_coin").getText().toString()));
        TestServer.waitFor("never bought", () -> "暂未购买".equals(text(privilege, "expiration_time").getText().toString()));
        // The first view with id "layout" is clicked, taken to be the 30-day item. The balance
        // then falls from 620 to 320, so that item costs 300 coins.
        privilege.findViewById(id(privilege, "layout")).performClick();
        confirm(privilege, "btn_left");
        TestServer.waitFor("coins spent", () -> "320".equals(text(privilege, "my_coin").getText().toString()));
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        // 86400000 ms is one day. Requiring more than 29 days ahead leaves a day of slack below
        // the 30 bought.
        assertTrue(user.adFreeUntil > System.currentTimeMillis() + 29 * 86400000L);
        TestServer.waitFor("expiry", () -> text(privilege, "expiration_time").getText().toString().startsWith("到期时间："));
    }

    @Test
    public void adFreeTimeRefusedWhenCoinsAreShort() {
        // Balance becomes 600 + 50 − 600 = 50, too few for the 300-coin item.
        user.costCoins = 600;
        Activity privilege = open("vip_click");
        TestServer.waitFor("items", () -> shows(privilege, "30天免广告"));
        privilege.findViewById(id(privilege, "layout")).performClick();
        confirm(privilege, "btn_left");
        TestServer.waitFor("recharge prompt", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "快币余额不足"));
        // An unchanged costCoins and adFreeUntil prove that the refused purchase charged nothing.
        assertEquals(600, user.costCoins);
        assertEquals(0, user.adFreeUntil);
        // The left button of the low-balance prompt leads to the recharge screen.
        confirm(privilege, "btn_left");
        assertEquals(RechargeActivity.class.getName(), shadowOf(privilege).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInOnceADay() {
        Activity tabs = click("check_in_click");
        TestServer.waitFor("sign-in list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "签  到"));
        confirm(tabs, "signin_state");
        TestServer.waitFor("signed", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "签到成功，获得10快币"));
        // Signing in adds 10 given coins (50 → 60) and one sign day.
        assertEquals(60, user.giveCoins);
        assertEquals(1, user.signDays.size());

        // A second tab screen on the same day must show the day as signed, and a further click
        // must be refused with a toast and no more coins.
        Activity again = click("check_in_click");
        TestServer.waitFor("signed list", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "今日已签到"));
        confirm(again, "signin_state");
        TestServer.waitFor("refused", () -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(60, user.giveCoins);
    }

    @Test
    public void earnExplainedAndWithdrawPageShownWhenConfigured() {
        Map<String, Object> show = TestServer.state().configs.get(0);
        // The test relies on the first config being isShowEncash and asserts it, so a change of
        // order fails here instead of testing the wrong flag.
        assertEquals("isShowEncash", show.get("configname"));
        show.put("configvalue", "1");
        try {
            Activity page = open("withdrawals_click");
            assertEquals(WebViewActivity.class, page.getClass());
            WebView web = (WebView) page.findViewById(id(page, "webview"));
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/www.reader.example/encash"));
        } finally {
            // Put back in finally so the flag returns to "0" even when an assertion above fails.
            show.put("configvalue", "0");
        }

        Activity earn = open("earn_money");
        assertEquals(EarnExplainActivity.class, earn.getClass());
        assertTrue(shows(earn, "每日签到"));
    }

    /** A coin record of the user on the server. */
    private State.Record record(String kind, String name) {
        // Timestamped now; the record is returned so callers can set money or shift time.
        State.Record r = new State.Record();
        r.uid = user.uid;
        r.kind = kind;
        r.name = name;
        r.time = System.currentTimeMillis();
        TestServer.state().records.add(r);
        return r;
    }

    @Test
    public void invitedFriendsListedPageByPage() {
        // Eleven invite records. i = 0 gives "13800000002" and i = 10 gives "1390000" + 1010 =
        // "13900001010". Adding i to the time makes each later record newer, so 13900001010 should
        // head the first page and 13800000002 come last.
        for (int i = 0; i <= 10; i++) {
            record("invite", i == 0 ? "13800000002" : "1390000" + (1000 + i)).time += i;
        }
        Activity invites = open("inviting_friends_click");
        AdapterView<?> list = (AdapterView<?>) invites.findViewById(id(invites, "list_view"));
        TestServer.waitFor("first page", () -> shows(invites, "13900001010") && shows(invites, "未注册"));
        ((PTRListView.OnRefreshListener) invites).onPTRMore();
        // Only data rows are counted, not headers or footers: ten from the first page plus one
        // from the second makes 11.
        TestServer.waitFor("second page", () -> list.getAdapter().getCount() - ((ListView) list).getHeaderViewsCount() - ((ListView) list).getFooterViewsCount() == 11);
        // The last data row is at count − footers − 1, and it must be the oldest invite.
        assertEquals("13800000002", ((InviteListInfo) list.getAdapter().getItem(list.getAdapter().getCount() - ((ListView) list).getFooterViewsCount() - 1)).getFriendPhone());
    }

    @Test
    public void praiseTheAppWithAScreenshot() throws Exception {
        Activity settings = open("setting_click");
        // The praise list is reached from settings, and its add button opens the praise form.
        tap(settings.getWindow().getDecorView(), "好评送快币");
        Activity list = start(shadowOf(settings).getNextStartedActivity());
        list.findViewById(id(list, "add_click")).performClick();
        Activity praise = start(shadowOf(list).getNextStartedActivity());
        TestServer.waitFor("message", () -> shows(praise, TestServer.state().praiseMessage));
        // Tapping the current store opens a chooser dialog; "应用宝" is picked, and the server later
        // records it as store "50002".
        tap(praise.getWindow().getDecorView(), "百度手机助手");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "应用宝");
        praise.findViewById(id(praise, "btn_submit")).performClick();
        TestServer.waitFor("next step", () -> ShadowDialog.getLatestDialog().isShowing() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "上传截图"));
        confirm(praise, "btn_right");
        // Runs the work the dialog's button posted to the main looper before the image step is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        praise.findViewById(id(praise, "add_image_click")).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选取");
        Intent pick = shadowOf(praise).getNextStartedActivityForResult().intent;
        // A real 20×20 PNG file is written to the cache directory so the upload has bytes to send.
        File picture = new File(praise.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the album pick as the gallery would, with the file's path in the "path" extra,
        // through the Intent the screen started.
        shadowOf(praise).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
        praise.findViewById(id(praise, "btn_submit")).performClick();
        TestServer.waitFor("uploaded", praise::isFinishing);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());

        State.Praise sent = TestServer.state().praises.get(0);
        assertEquals(user.uid, sent.uid);
        assertEquals("50002", sent.appStore);
        // The uploaded picture is stored on the server under the praise's own id.
        assertTrue(TestServer.state().files.containsKey("res.reader.example/praise/" + sent.id + ".png"));
        // A freshly started list must show the new praise as under review ("审核中").
        Activity again = start(new Intent(praise, PraiseListActivity.class));
        TestServer.waitFor("listed", () -> shows(again, "审核中"));
    }

    /** The recharge screen with its second item clicked: the pay type dialog. */
    private Activity chooseItem() {
        Activity recharge = open("recharge_click");
        AdapterView<?> grid = (AdapterView<?>) recharge.findViewById(id(recharge, "grid_view"));
        // Waits for exactly two items; position 1 in the next line is the second. The null view
        // passed to performItemClick works only because the listener is not handed a view to use.
        TestServer.waitFor("items", () -> grid.getCount() == 2);
        grid.performItemClick(null, 1, 1);
        return recharge;
    }

    @Test
    public void paymentNotMadeGivesNoCoins() {
        Activity recharge = chooseItem();
        // No WeChat is installed under Robolectric, so the app only toasts and no order reaches
        // the server.
        confirm(recharge, "wx_pay_click");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(TestServer.state().orders.stream().noneMatch(o -> o.uid.equals(user.uid)));

        grid(recharge).performItemClick(null, 1, 1);
        // A snapshot of the running threads, so threads started by the pay click can be told apart
        // below.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        confirm(recharge, "ali_pay_click");
        TestServer.waitFor("order", () -> order() != null);
        // The order goes to the payment on a thread of the app's own, whose answer comes back on the main looper;
        // a paid answer would query the server (a task) and open the result screen.
        java.util.concurrent.ThreadPoolExecutor requests = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Absence of a result screen means something only once the pay work is over. This waits
        // until no new thread is left that is unstarted (empty stack) or still in RechargeActivity
        // code, the AsyncTask pool is idle and empty, and the main looper is idle.
        TestServer.waitFor("the payment's answer handled", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !before.contains(t.getKey())
                && (t.getValue().length == 0 || java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(RechargeActivity.class.getName()))))
                && requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        assertNull(shadowOf(recharge).getNextStartedActivity());
        assertFalse(order().paid);
        assertEquals(620, user.coins());
    }

    private static AdapterView<?> grid(Activity a) {
        return (AdapterView<?>) a.findViewById(id(a, "grid_view"));
    }

    @Test
    public void weChatPayCancelledReachesTheRechargeScreen() {
        open("recharge_click");
        // The pay result entry is built by hand and given a response whose errCode is −2, the
        // cancel code the test name refers to.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        BaseResp cancelled = new BaseResp() {
        };
        cancelled.errCode = -2;
        entry.onResp(cancelled);
        // The entry finishes at once after passing the response on.
        assertTrue(entry.isFinishing());
        // The recharge screen opened above is expected to receive the cancel and log it under the
        // tag "mReceiver".
        TestServer.waitFor("the cancel taken by the recharge screen", () -> ShadowLog.getLogsForTag("mReceiver").stream()
                .anyMatch(l -> l.msg.equals("onPayFinish, errCode = -2")));
    }

    @Test
    public void orderPaidOnTheServerCreditsCoins() throws InterruptedException {
        Activity recharge = chooseItem();
        PayTask.setResultStatus("9000");
        confirm(recharge, "ali_pay_click");
        // Paid on the server before the app, on the main looper, hears of the order.
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s with plain sleeps. If no order appears, order() is null and the
        // next line throws NullPointerException.
        while (order() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        order().paid = true;
        TestServer.waitFor("pay result", () -> shadowOf(recharge).peekNextStartedActivity() != null);
        Activity result = start(shadowOf(recharge).getNextStartedActivity());
        assertEquals("支付成功", text(result, "result_text").getText().toString());
        // Item 2 is expected to add 1500 coins plus 150 more on top of the starting 620, making
        // 2270.
        assertEquals(620 + 1500 + 150, user.coins());
        TestServer.waitFor("new balance", () -> "2270".equals(text(recharge, "my_wallet_text").getText().toString()));
    }

    @Test
    public void walletOfAUserTheServerDoesNotKnowShowsItsError() {
        // The local user info still names this user, so the wallet's request names a uid the
        // server no longer has.
        TestServer.state().users.remove(user);
        open("wallet_click");
        TestServer.waitFor("error", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unfinishedPraiseReopensAtTheUploadStepWhichNeedsAPicture() {
        State.Praise p = new State.Praise();
        p.id = TestServer.state().id();
        p.uid = user.uid;
        p.msg = "好用";
        p.appStore = "50001";
        // Status 1 is the state the list shows as "未完成" (unfinished).
        p.status = 1;
        p.time = System.currentTimeMillis();
        // Inserted at the front so it is the first row of the list.
        TestServer.state().praises.add(0, p);
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), PraiseListActivity.class));
        TestServer.waitFor("listed", () -> shows(list, "未完成"));
        ListView view = (ListView) list.findViewById(id(list, "list_view"));
        // Position getHeaderViewsCount() is the first data row, past any header.
        view.performItemClick(null, view.getHeaderViewsCount(), 0);
        Activity praise = start(shadowOf(list).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        praise.findViewById(id(praise, "btn_submit")).performClick();
        assertEquals("请选择要上传的图片！", ShadowToast.getTextOfLatestToast());
        // Submitting with no picture stops in the app with a toast, and nothing is stored on the
        // praise.
        assertNull(p.image);
    }
}
