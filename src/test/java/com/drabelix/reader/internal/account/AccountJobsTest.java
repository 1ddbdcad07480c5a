/*
 * Robolectric tests that run each account job the way a user would: views are found by resource-id
 * name, text is typed into fields, and each started intent is followed into the next screen. Every
 * test then asserts on the screen and on the server's State. State is shared by all tests, so each
 * test makes its own user with a random phone number, and a test that changes shared config puts
 * it back in finally. next() builds the activity the previous screen started. Results of
 * for-result screens are passed back by hand with receiveResult. After each click the helpers step
 * the main looper once, so the click's posted work runs.
 */
package com.drabelix.reader.internal.account;

import android.app.Activity;
import android.content.Intent;
import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.AccountSecurityActivity;
import com.drabelix.reader.internal.activity.AnnouncementListActivity;
import com.drabelix.reader.internal.activity.EditInformationActivity;
import com.drabelix.reader.internal.activity.ForgotPasswordActivity;
import com.drabelix.reader.internal.activity.MyMessageActivity;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.activity.NewUserInfoActivity;
import com.drabelix.reader.internal.activity.NotificationListActivity;
import com.drabelix.reader.internal.activity.OtherUserInfoActivity;
import com.drabelix.reader.internal.activity.SettingActivity;
import com.drabelix.reader.internal.activity.UserAgreementActivity;
import com.drabelix.reader.internal.activity.UserBookListActivity;
import com.drabelix.reader.internal.activity.UserBookMoreActivity;
import com.drabelix.reader.internal.activity.UserFollowListActivity;
import com.drabelix.reader.internal.activity.UserInfoActivity;
import com.drabelix.reader.internal.activity.MyCropImageActivity;
import com.drabelix.reader.internal.activity.PositionActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the screen the user starts it on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The shared server's State; tests change it directly to plant data and read it to check what
     * the app sent.
     */
    private State state;

    @Before
    public void setUp() {
        state = TestServer.start();
    }

    @Test
    public void registerWithCodeThenSignIn() {
        TabHostActivity tabs = meTab();
        // The signed-out layout is the entry to sign-up; this test expects no user to be signed in
        // yet.
        click(tabs, "layout_not_logged_in");
        SignActivity sign = next(tabs, SignActivity.class);
        click(sign, "btn_sign_up");
        // Opens the terms screen from the sign-up form; only its text is checked, and the sign-up
        // form keeps its fields.
        click(sign, "agreement_view");
        UserAgreementActivity terms = next(sign, UserAgreementActivity.class);
        assertTrue(text(terms, "agreement_view").length() > 0);
        String phone = newPhone();
        type(sign, "editor_username", phone);
        click(sign, "btn_get_code");
        // The server records each code it issues in state.codes, keyed by phone; the test reads
        // the code from there.
        TestServer.waitFor("code", () -> state.codes.containsKey(phone));
        type(sign, "editor_nickname", "新读者");
        type(sign, "editor_password", "secret1");
        type(sign, "editor_code", state.codes.get(phone));
        click(sign, "select_clause");
        click(sign, "btn_submit");
        // The sign screen finishes only when the server accepts the registration, so finishing is
        // the success signal.
        TestServer.waitFor("registered", sign::isFinishing);
        assertEquals("新读者", state.userByName(phone).nickname);

        // Writes the local user back with no uid, so the sign-in below does not start from the
        // account the registration stored; a new SignActivity is built because the first one has
        // finished.
        UserInfo.readFromLocal(sign).setUid(null).writeIntoLocal(sign);
        sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        type(sign, "editor_username", phone);
        type(sign, "editor_password", "secret1");
        click(sign, "btn_login");
        TestServer.waitFor("signed in", sign::isFinishing);
        // After sign-in, the uid the server holds and the plain password can be read back through
        // the ...2 getters.
        assertEquals(state.userByName(phone).uid, PreferenceStore.getUid2(sign));
        assertEquals("secret1", PreferenceStore.getPassword2(sign));
        assertTrue(PreferenceStore.isLoggedIn(sign));
    }

    @Test
    public void meTabShowsProfileCoinsAndConfig() {
        State.User u = newUser(state);
        // Seven coins are expected to show as "快币 7" in money_text.
        u.giveCoins = 7;
        u.following.add("1");
        // The first config entry set to "1" is what makes withdrawals_click visible; finally sets
        // it back to "0" because later tests share this server.
        state.configs.get(0).put("configvalue", "1");
        try {
            signIn(u);
            TabHostActivity tabs = meTab();
            // The profile loads after the tab is shown, so the test waits for the server's answer
            // to replace the name.
            TestServer.waitFor("profile", () -> u.nickname.equals(text(tabs, "text_view_username")));
            TestServer.waitFor("coins", () -> "快币 7".equals(text(tabs, "money_text")));
            // Read without waiting, once the coin text has already arrived; the single followed
            // uid shows as "1".
            assertEquals("1", text(tabs, "text_view_attention"));
            TestServer.waitFor("config", () -> view(tabs, "withdrawals_click").getVisibility() == View.VISIBLE);
        } finally {
            state.configs.get(0).put("configvalue", "0");
        }
    }

    /** The device's geocoder: names every place as one street of Beijing. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Reporting the geocoder as present keeps the app from treating it as unavailable.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max; it always returns one address, and its first
            // address line is the text the test expects in address_text.
            Address address = new Address(Locale.CHINA);
            address.setLocality("北京");
            address.setAddressLine(0, "北京市东城区东长安街");
            return Collections.singletonList(address);
        }
    }

    /**
     * The shadow applies to this test only.
     */
    @Test
    @Config(shadows = StreetGeocoder.class)
    public void editProfileNameAvatarAndPlace() throws Exception {
        State.User u = newUser(state);
        signIn(u);
        TabHostActivity tabs = meTab();
        click(tabs, "layout_user_info_in");
        EditInformationActivity edit = next(tabs, EditInformationActivity.class);

        click(edit, "nickname_click");
        // The nickname dialog is the latest one shown; find takes its first EditText, searching
        // depth-first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText("改过的名字");
        // clickText climbs from the "确定" label to the nearest parent that has a click listener.
        clickText(dialog.getWindow().getDecorView(), "确定");
        TestServer.waitFor("name saved", () -> "改过的名字".equals(text(edit, "nickname_text")));
        assertEquals("改过的名字", u.nickname);

        click(edit, "avatar_click");
        // The avatar click starts a content picker for a result; the test plays the picker by
        // writing a 300x200 PNG into the cache dir and returning its file Uri.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(edit.getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Passing the picked image back makes the edit screen start the crop screen for a result,
        // which is read next.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // The crop screen is built from the intent that started it; "使用" finishes it with a
        // result, and the test passes that result back to the edit screen.
        MyCropImageActivity cropScreen = Robolectric.buildActivity(MyCropImageActivity.class, crop.intent).setup().get();
        clickText(cropScreen, "使用");
        assertTrue(cropScreen.isFinishing());
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // Success shows only as a toast; u.avatar is set on the server when the upload arrives.
        TestServer.waitFor("avatar uploaded", () -> "设置头像成功".equals(toast()));
        assertNotNull(u.avatar);

        click(edit, "address_click");
        ShadowActivity.IntentForResult place = shadowOf(edit).getNextStartedActivityForResult();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and an enabled network provider are set before PositionActivity is built, so
        // the lifecycle calls that setup() runs find them in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        PositionActivity position = Robolectric.buildActivity(PositionActivity.class, place.intent).setup().get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        // The fix at 39.9,116.4 is what the server stores as "39.9,116.4", and StreetGeocoder
        // turns it into the street line.
        shadowOf(lm).simulateLocation(fix);
        ListView places = (ListView) view(position, "list_view");
        // Row 0 is taken from the adapter once and never laid out; the wait depends on this same
        // view becoming visible.
        View here = places.getAdapter().getView(0, null, places);
        TestServer.waitFor("current place", () -> here.getVisibility() == View.VISIBLE);
        here.performClick();
        click(position, "finsh_click");
        shadowOf(edit).receiveResult(place.intent, shadowOf(position).getResultCode(), shadowOf(position).getResultIntent());
        TestServer.waitFor("place saved", () -> "北京市东城区东长安街".equals(text(edit, "address_text")));
        assertEquals("39.9,116.4", u.coordinate);
    }

    /**
     * The older profile screen opens SignActivity to change both name and password.
     */
    @Test
    public void olderProfileScreenModifiesNameAndPassword() {
        State.User u = newUser(state);
        signIn(u);
        UserInfoActivity old = Robolectric.buildActivity(UserInfoActivity.class).setup().visible().get();
        TestServer.waitFor("profile", () -> u.nickname.equals(text(old, "text_username")));
        clickText(old, "修改个人资料");
        SignActivity modify = next(old, SignActivity.class);
        type(modify, "editor_nickname", "旧页改名");
        type(modify, "editor_password", "secret2");
        click(modify, "btn_submit");
        TestServer.waitFor("modified", modify::isFinishing);
        assertEquals("旧页改名", u.nickname);
        assertEquals("secret2", u.password);
        // The new password changes both on the server and in the locally stored account.
        assertEquals("secret2", PreferenceStore.getPassword2(modify));
    }

    @Test
    public void bindPhoneThenResetPassword() {
        State.User u = newUser(state);
        // A username that is not the phone; the security screen is then expected to hide
        // reset-password until a phone is bound.
        u.username = "qq" + u.uid;
        signIn(u);
        TabHostActivity tabs = meTab();
        click(tabs, "setting_click");
        SettingActivity setting = next(tabs, SettingActivity.class);
        click(setting, "account_security_click");
        AccountSecurityActivity security = next(setting, AccountSecurityActivity.class);
        assertEquals(View.GONE, view(security, "reset_password_click").getVisibility());
        click(security, "account_number_click");
        // Binding is opened for a result; its result is passed back later so account_number_text
        // shows the new phone.
        ShadowActivity.IntentForResult bindStart = shadowOf(security).getNextStartedActivityForResult();
        ForgotPasswordActivity bind = Robolectric.buildActivity(ForgotPasswordActivity.class, bindStart.intent).setup().get();
        String phone = newPhone();
        type(bind, "editor_username", phone);
        click(bind, "btn_get_code");
        TestServer.waitFor("code", () -> state.codes.containsKey(phone));
        type(bind, "editor_code", state.codes.get(phone));
        type(bind, "editor_password", "secret1");
        click(bind, "btn_submit");
        TestServer.waitFor("bound", bind::isFinishing);
        assertEquals(phone, u.phone);
        shadowOf(security).receiveResult(bindStart.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals(phone, text(security, "account_number_text"));

        click(security, "reset_password_click");
        ForgotPasswordActivity reset = next(security, ForgotPasswordActivity.class);
        type(reset, "editor_username", phone);
        // Drops the code issued for binding, so the wait below can only succeed on a freshly
        // issued code.
        state.codes.remove(phone);
        click(reset, "btn_get_code");
        TestServer.waitFor("code", () -> state.codes.containsKey(phone));
        type(reset, "editor_code", state.codes.get(phone));
        type(reset, "editor_password", "newpass1");
        type(reset, "editor_password_again", "newpass2");
        click(reset, "btn_submit");
        // The mismatch is refused with a toast before any request, so no wait is needed and the
        // server password stays "secret1".
        assertEquals("两次输入的密码不一致", toast());
        assertEquals("secret1", u.password);
        type(reset, "editor_password_again", "newpass1");
        click(reset, "btn_submit");
        TestServer.waitFor("reset", reset::isFinishing);
        assertEquals("newpass1", u.password);
    }

    @Test
    public void followingAndFansFollowAndUnfollow() {
        State.User u = newUser(state);
        State.User fan = newUser(state);
        // Seeded uid "1" is the user shown as 书虫小林 in the following list.
        u.following.add("1");
        fan.following.add(u.uid);
        signIn(u);
        TabHostActivity tabs = meTab();
        TestServer.waitFor("profile", () -> "1".equals(text(tabs, "text_view_attention")));
        click(tabs, "attention_click");
        UserFollowListActivity following = next(tabs, UserFollowListActivity.class);
        ListView list = (ListView) view(following, "list_view");
        TestServer.waitFor("following list", () -> listText(list).contains("书虫小林"));
        // The follow button in row 0 unfollows; the row is then expected to read "+关注".
        clickRow(list, 0, "text_view_follow");
        // listText builds fresh row views from the adapter, so the check sees the adapter's
        // current data.
        TestServer.waitFor("unfollowed", () -> listText(list).contains("+关注"));
        assertTrue(u.following.isEmpty());

        click(tabs, "fans_click");
        UserFollowListActivity fans = next(tabs, UserFollowListActivity.class);
        ListView fanList = (ListView) view(fans, "list_view");
        TestServer.waitFor("fans list", () -> listText(fanList).contains(fan.nickname));
        // In the fans list the same button follows back, and the row is expected to read "已关注".
        clickRow(fanList, 0, "text_view_follow");
        TestServer.waitFor("followed back", () -> listText(fanList).contains("已关注"));
        assertTrue(u.following.contains(fan.uid));
    }

    @Test
    public void viewAnotherUserFollowAndShelf() {
        State.User u = newUser(state);
        State.User fan = newUser(state);
        fan.following.add(u.uid);
        // Five books go on the fan's shelf; their page is expected to show 4 in its grid and the
        // more screen all 5.
        for (int i = 1; i <= 5; i++) {
            JsonObject book = new JsonObject();
            book.addProperty("bookid", "b" + i);
            book.addProperty("title", "藏书" + i);
            book.addProperty("author", "作者");
            book.addProperty("type", "1");
            state.shelf(fan.uid).add(book);
        }
        signIn(u);
        TabHostActivity tabs = meTab();
        click(tabs, "fans_click");
        UserFollowListActivity fans = next(tabs, UserFollowListActivity.class);
        ListView fanList = (ListView) view(fans, "list_view");
        TestServer.waitFor("fans list", () -> listText(fanList).contains(fan.nickname));
        // A null name clicks the row itself, which opens that user's page.
        clickRow(fanList, 0, null);
        NewUserInfoActivity other = next(fans, NewUserInfoActivity.class);
        TestServer.waitFor("their page", () -> fan.nickname.equals(text(other, "user_name")));
        assertEquals("1", text(other, "text_view_attention"));
        TestServer.waitFor("their shelf", () -> ((GridView) view(other, "book_grid_view")).getAdapter().getCount() == 4);
        click(other, "text_view_follow");
        TestServer.waitFor("followed", () -> "已关注".equals(text(other, "text_view_follow")));
        assertTrue(u.following.contains(fan.uid));
        click(other, "more_click");
        UserBookMoreActivity more = next(other, UserBookMoreActivity.class);
        assertEquals(5, ((GridView) view(more, "book_grid_view")).getAdapter().getCount());

        // The older OtherUserInfoActivity is opened directly with the ouid extra; it undoes the
        // follow that was made on the newer page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUserInfoActivity.class).putExtra("ouid", fan.uid);
        OtherUserInfoActivity older = Robolectric.buildActivity(OtherUserInfoActivity.class, intent).setup().visible().get();
        TestServer.waitFor("older page", () -> fan.nickname.equals(text(older, "text_username")));
        click(older, "text_view_follow");
        TestServer.waitFor("unfollowed", () -> "+关注".equals(text(older, "text_view_follow")));
        assertFalse(u.following.contains(fan.uid));
    }

    @Test
    public void publicBookListShownAndDeleted() {
        State.User u = newUser(state);
        signIn(u);
        // two store books put on the list from their details
        for (State.Book b : state.books.subList(0, 2)) {
            StoreBook book = new StoreBook();
            book.setBookid(b.id);
            book.setTitle(b.title);
            book.setAuthor(b.author);
            book.setServertag("server");
            click(Robolectric.buildActivity(NewBookDetailActivity.class, new Intent().putExtra("store_book", book)).setup().visible().get(), "add_book_list_click");
            TestServer.waitFor("added to the list", () -> "加入书单成功".equals(toast()));
            // Clears the toast so the next round's wait cannot match the previous success.
            ShadowToast.reset();
        }
        TabHostActivity tabs = meTab();
        // The me tab's book-list count reads "2" once both additions are on the server.
        TestServer.waitFor("profile", () -> "2".equals(text(tabs, "text_view_book_list")));
        click(tabs, "book_list_click");
        UserBookListActivity lists = next(tabs, UserBookListActivity.class);
        ListView list = (ListView) view(lists, "list_view");
        State.Book first = state.books.get(0);
        // Waits for the second book's title so both rows are known to be loaded; row 0 is then
        // expected to be the first book.
        TestServer.waitFor("book list", () -> listText(list).contains(state.books.get(1).title));
        clickRow(list, 0, null);
        NewBookDetailActivity detail = next(lists, NewBookDetailActivity.class);
        // The detail screen is expected to show the first book's last chapter after "最新：".
        TestServer.waitFor("the listed book's details", () -> windowText(detail).contains("最新：" + first.chapters.get(first.chapters.size() - 1).title));
        // In edit mode a row click selects the row instead of opening it, and "删除" then removes
        // the selection, leaving one entry on the server.
        clickText(lists, "编辑");
        clickRow(list, 0, null);
        clickText(lists, "删除");
        TestServer.waitFor("list reloaded", () -> !listText(list).contains(first.title));
        assertEquals(1, state.bookLists(u.uid).size());
    }

    @Test
    public void messagesAndAnnouncements() {
        State.User u = newUser(state);
        signIn(u);
        TabHostActivity tabs = meTab();
        click(tabs, "message_click");
        MyMessageActivity messages = next(tabs, MyMessageActivity.class);
        // The messages screen is expected to show announcements first; system_information switches
        // it to system messages.
        TestServer.waitFor("announcements", () -> windowText(messages).contains("新书上架"));
        click(messages, "system_information");
        TestServer.waitFor("system messages", () -> windowText(messages).contains("欢迎使用"));

        // The list screens are built directly, without going through the messages screen.
        AnnouncementListActivity notices = Robolectric.buildActivity(AnnouncementListActivity.class).setup().visible().get();
        TestServer.waitFor("announcement list", () -> listText((ListView) view(notices, "list_view")).contains("新书上架"));
        NotificationListActivity notes = Robolectric.buildActivity(NotificationListActivity.class).setup().visible().get();
        TestServer.waitFor("notification list", () -> listText((ListView) view(notes, "list_view")).contains("欢迎使用"));
    }

    @Test
    public void logOutFromSettings() {
        State.User u = newUser(state);
        signIn(u);
        TabHostActivity tabs = meTab();
        // the profile's answer, which stores the user again, comes before the sign-out
        TestServer.waitFor("profile", () -> u.nickname.equals(text(tabs, "text_view_username")));
        click(tabs, "setting_click");
        SettingActivity setting = next(tabs, SettingActivity.class);
        click(setting, "signout_click");
        // The sign-out is checked right after the confirm click's single looper step, without
        // waiting on the server.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(setting.isFinishing());
        assertFalse(PreferenceStore.isLoggedIn(setting));
        TabHostActivity again = meTab();
        assertEquals(View.VISIBLE, view(again, "layout_not_logged_in").getVisibility());
    }

    // ---- helpers ----

    /** A user of the stand-in server's own, with the password "secret1". */
    static State.User newUser(State st) {
        // The uid comes from the server's own id counter; the nickname "读者" plus uid is relied on
        // by AccountRulesTest.
        State.User u = new State.User();
        u.uid = st.id();
        // The username is a phone number and also the phone, so signing in by phone works.
        u.username = newPhone();
        u.phone = u.username;
        u.password = "secret1";
        u.nickname = "读者" + u.uid;
        st.users.add(u);
        return u;
    }

    /** Signs in on the sign-in page, as the user does. */
    static void signIn(State.User u) {
        // A fresh sign screen; its finishing is the sign-in success signal.
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        type(sign, "editor_username", u.username);
        type(sign, "editor_password", u.password);
        click(sign, "btn_login");
        TestServer.waitFor("signed in", sign::isFinishing);
    }

    static String newPhone() {
        // "139" plus eight zero-padded random digits, e.g. a random value of 0.00042 gives 42000,
        // then "00042000", then "13900042000".
        return "139" + String.format("%08d", (int) (Math.random() * 100000000));
    }

    static TabHostActivity meTab() {
        // visible() attaches the window before the user tab is clicked; the wait checks only that
        // the signed-out layout exists in the tree, not that it is visible.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().visible().get();
        click(tabs, "tab_user");
        TestServer.waitFor("me tab", () -> tabs.findViewById(id(tabs, "layout_not_logged_in")) != null);
        return tabs;
    }

    static int id(Activity a, String name) {
        // Resolves an id name at run time; an unknown name gives 0, and view() then times out with
        // that name as the message.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    static View view(Activity a, String name) {
        // Waits up to 30 s for the view to exist, since screens may add views after setup; a wrong
        // name fails as a timeout that names it.
        TestServer.waitFor(name, () -> a.findViewById(id(a, name)) != null);
        return a.findViewById(id(a, name));
    }

    static void click(Activity a, String name) {
        view(a, name).performClick();
        // The condition is always true, so this runs exactly one 10 ms looper step for the click's
        // posted work.
        TestServer.waitFor("click " + name, () -> true);
    }

    /**
     * setText with no key events and no looper step.
     */
    static void type(Activity a, String name, String text) {
        ((EditText) view(a, name)).setText(text);
    }

    static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call consumes the next started intent, so repeated calls see screens in the order
        // they were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        // Checks the started class before building it, so a wrong screen fails here and not later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The first view of the type (with the text, when given) under root. */
    static View find(View root, Class<?> type, String text) {
        // Pre-order, depth-first; when text is given, the cast is only safe if type is TextView or
        // a subclass of it.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void clickText(Activity a, String text) {
        clickText(a.getWindow().getDecorView(), text);
    }

    /** Clicks the view showing the text, or the nearest parent that takes the click. */
    static void clickText(View root, String text) {
        View v = find(root, TextView.class, text);
        assertNotNull(text, v);
        // Climbs until a view has a click listener or the parent is no longer a View, which is the
        // window root.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestServer.waitFor("click " + text, () -> true);
    }

    /** The text of every row the list's adapter gives. */
    static String listText(ListView list) {
        StringBuilder text = new StringBuilder();
        // A null adapter gives ""; each row is built fresh with no convertView, and rows are
        // joined by '|'.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            text.append(allText(list.getAdapter().getView(i, null, list))).append('|');
        }
        return text.toString();
    }

    static String windowText(Activity a) {
        // Measures and lays out the whole window at a fixed 480x800 before reading, so the text
        // comes after a full layout pass.
        a.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        a.getWindow().getDecorView().layout(0, 0, 480, 800);
        return allText(a.getWindow().getDecorView());
    }

    static String allText(View v) {
        // An INVISIBLE or GONE view hides all its children too, so hidden text never matches.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // EditText and Button extend TextView, so their text is included as well, each followed by
        // a space.
        String text = v instanceof TextView ? ((TextView) v).getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            text += allText(((ViewGroup) v).getChildAt(i));
        }
        return text;
    }

    /** Clicks row i of the list (after its headers), or the view of that name in the row. */
    static void clickRow(ListView list, int i, String name) {
        // Skips header rows; e.g. with one header, i = 0 becomes position 1.
        int position = i + list.getHeaderViewsCount();
        View row = list.getAdapter().getView(position, null, list);
        if (name == null) {
            // performItemClick calls the list's item listener with this detached row and the
            // adapter's id.
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        } else {
            // Clicks a child of the row by id; the row is never attached to the list.
            row.findViewById(row.getResources().getIdentifier(name, "id", row.getContext().getPackageName())).performClick();
        }
        TestServer.waitFor("row click", () -> true);
    }

    static String toast() {
        // The text of the latest toast, or null if none was shown since the last
        // ShadowToast.reset.
        return ShadowToast.getTextOfLatestToast();
    }
}
