/*
 * Tests the refusals behind the account jobs. Checks made on the screen answer with a toast right
 * after the click's single looper step. Refusals from the server arrive later, so those tests wait
 * for the toast instead. Each test makes its own user on the shared server through
 * AccountJobsTest's helpers, then checks that the refused change never reached the server's State
 * or local storage.
 */
package com.drabelix.reader.internal.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.EditInformationActivity;
import com.drabelix.reader.internal.activity.ForgotPasswordActivity;
import com.drabelix.reader.internal.activity.NewUserInfoActivity;
import com.drabelix.reader.internal.activity.SignActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.State;

import static com.drabelix.reader.internal.account.AccountJobsTest.click;
import static com.drabelix.reader.internal.account.AccountJobsTest.clickText;
import static com.drabelix.reader.internal.account.AccountJobsTest.find;
import static com.drabelix.reader.internal.account.AccountJobsTest.newPhone;
import static com.drabelix.reader.internal.account.AccountJobsTest.newUser;
import static com.drabelix.reader.internal.account.AccountJobsTest.signIn;
import static com.drabelix.reader.internal.account.AccountJobsTest.text;
import static com.drabelix.reader.internal.account.AccountJobsTest.toast;
import static com.drabelix.reader.internal.account.AccountJobsTest.type;
import static com.drabelix.reader.internal.account.AccountJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private State state;

    @Before
    public void setUp() {
        state = TestServer.start();
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        State.User u = newUser(state);
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // Empty fields are refused before any request, so the toast is read without waiting.
        click(sign, "btn_login");
        assertEquals("请输入手机号", toast());
        type(sign, "editor_username", u.username);
        click(sign, "btn_login");
        assertEquals("请输入密码", toast());
        type(sign, "editor_password", "wrong12");
        click(sign, "btn_login");
        // The wrong password is refused by the server; the screen stays open and no sign-in is
        // stored.
        TestServer.waitFor("refusal", () -> "用户名或密码错误".equals(toast()));
        assertFalse(sign.isFinishing());
        assertFalse(PreferenceStore.isLoggedIn(sign));
    }

    @Test
    public void signUpRefusesShortPasswordAndWrongCode() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        click(sign, "btn_sign_up");
        String phone = newPhone();
        type(sign, "editor_username", phone);
        type(sign, "editor_nickname", "新人");
        type(sign, "editor_password", "12345");
        click(sign, "select_clause");
        click(sign, "btn_submit");
        // Five characters fall outside the 6-to-16 rule, and the form is refused before any code
        // is requested.
        assertEquals("请输入6到16位密码", toast());
        type(sign, "editor_password", "123456");
        click(sign, "btn_get_code");
        TestServer.waitFor("code", () -> state.codes.containsKey(phone));
        // Picks a code sure to differ from the issued one: "000000", or "000001" when the issued
        // code is "000000".
        type(sign, "editor_code", state.codes.get(phone).equals("000000") ? "000001" : "000000");
        click(sign, "btn_submit");
        TestServer.waitFor("refusal", () -> "验证码错误".equals(toast()));
        // The refused registration leaves no user with this phone on the server.
        assertNull(state.userByName(phone));
    }

    @Test
    public void storedPasswordIsEncrypted() {
        State.User u = newUser(state);
        signIn(u);
        Context context = RuntimeEnvironment.getApplication();
        // The raw password does not appear in the stored user info, yet getPassword2 gives it
        // back.
        assertFalse(PreferenceStore.getUserInfo(context).contains(u.password));
        assertEquals(u.password, PreferenceStore.getPassword2(context));
    }

    @Test
    public void bindPhoneRefusesWrongPassword() {
        State.User u = newUser(state);
        signIn(u);
        // type false is the mode this test drives as phone binding, entered here without the
        // security screen.
        ForgotPasswordActivity bind = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent().putExtra("type", false)).setup().get();
        String phone = newPhone();
        type(bind, "editor_username", phone);
        click(bind, "btn_get_code");
        TestServer.waitFor("code", () -> state.codes.containsKey(phone));
        type(bind, "editor_code", state.codes.get(phone));
        type(bind, "editor_password", "wrong12");
        click(bind, "btn_submit");
        TestServer.waitFor("refusal", () -> "密码错误".equals(toast()));
        // The phone is still the username that newUser set, so the refused binding changed
        // nothing.
        assertEquals(u.username, u.phone);
    }

    @Test
    public void adminFreezesAUserWhoThenCannotSignIn() {
        State.User admin = newUser(state);
        // The admin flag is set on the server record, so the admin's view of the other user is
        // expected to show the freeze button.
        admin.admin = true;
        State.User other = newUser(state);
        signIn(admin);
        Intent page = new Intent(RuntimeEnvironment.getApplication(), NewUserInfoActivity.class).putExtra("ouid", other.uid);
        NewUserInfoActivity user = Robolectric.buildActivity(NewUserInfoActivity.class, page).setup().visible().get();
        // Name and freeze button may arrive separately, so the wait needs both.
        TestServer.waitFor("profile and freeze button", () -> other.nickname.equals(text(user, "user_name"))
                && view(user, "text_view_freeze").getVisibility() == View.VISIBLE);
        click(user, "text_view_freeze");
        TestServer.waitFor("frozen", () -> "成功".equals(toast()));
        assertTrue(other.frozen);
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        type(sign, "editor_username", other.username);
        type(sign, "editor_password", other.password);
        click(sign, "btn_login");
        // The frozen user's sign-in is refused with its own message, not the wrong-password one.
        TestServer.waitFor("refusal", () -> "账号已被冻结".equals(toast()));
    }

    @Test
    public void emptyNicknameIsNotSaved() {
        State.User u = newUser(state);
        signIn(u);
        EditInformationActivity edit = Robolectric.buildActivity(EditInformationActivity.class).setup().visible().get();
        click(edit, "nickname_click");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText(" ");
        clickText(dialog.getWindow().getDecorView(), "确定");
        assertEquals("请输入昵称!", toast());
        // The server keeps newUser's default nickname.
        assertEquals("读者" + u.uid, u.nickname);
    }
}
