/*
 * Drives the Unity bridge's login flows end to end under Robolectric. Each test seeds accounts and
 * flags in PlatformServer, starts a login through AppActivity or PritatixUserManager, works the
 * SDK's dialogs by view id, and reads the JSON that Unity gets under "LoginCallBack". The
 * BridgeTestBase helpers run the main looper, so callbacks queued on it are handled while the test
 * waits. launch() rebuilds the SDK singletons while stored data survives, which lets tests check
 * restarts. Several tests chain cases in one method, so DialogStack.clear() and
 * UnityPlayer.clearMessages() between cases stop an old dialog or answer from satisfying a later
 * wait.
 */
package com.pritatix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pritatix.sdk.business.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.DbUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.carrier.OneClickLogin;
import stubs.server.PlatformServer;

public class LoginJobsTest extends BridgeTestBase {
    /**
     * This number is bound to every account realNamedUser creates, and the login flows type it, so
     * a code or carrier login for it resolves to those accounts.
     */
    private static final String PHONE = "13800138000";

    /**
     * Registers the account with password "abc123" and real-names it with an ID number from
     * PlatformServer.idNumber(30), so logins get past the real-name and minor branches. Returns
     * the sid the server assigned, which tests compare with Unity's answer.
     */
    private String realNamedUser(String account) {
        String sid = PlatformServer.addUser(account, "abc123", PHONE);
        PlatformServer.setRealName(account, "张三", PlatformServer.idNumber(30));
        return sid;
    }

    /**
     * unity() returns the newest LoginCallBack, so an answer left over from an earlier login
     * satisfies this at once. Tests that log in twice clear UnityPlayer's messages in between.
     */
    private JSONObject loginResult() throws Exception {
        return new JSONObject(unity("LoginCallBack"));
    }

    /**
     * view() searches the latest dialog, so this works only while the login home with its phone
     * field is on top.
     */
    private void enterPhone(String phone) {
        type(view("item_area_phone_num"), "et_content", phone);
        click("lt_btn_submit");
    }

    /**
     * Moves the main looper's clock 600 ms ahead without sleeping. Tests call it between two
     * presses of the same submit button so the second press lands that long after the first.
     */
    private void nextClick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Calls the user manager directly, with no login home dialog, so the answer arrives without
     * any UI steps.
     */
    private void passwordLogin(String account, String pwd) {
        PritatixUserManager.getInstance().login(activity, account, pwd);
    }

    @Test
    public void loginWithPhoneCodeTellsUnityTheUser() throws Exception {
        String sid = realNamedUser("player1");
        activity.Login();
        enterPhone(PHONE);
        // The server records each code it sends, so this wait also proves the send request
        // finished before the code page is filled.
        waitFor(() -> PlatformServer.lastCode(PHONE) != null);
        type(view("item_code"), "et_content", PlatformServer.lastCode(PHONE));
        click("lt_btn_submit");
        JSONObject user = loginResult();
        assertEquals("0", user.getString("code"));
        assertEquals(sid, user.getString("sid"));
        // A successful phone login also stores the account in the username history and marks the
        // privacy policy as accepted for the login user.
        assertTrue(PritatixUserManager.getInstance().getUsernameHistoryList(activity).contains("player1"));
        assertTrue(PritatixUserManager.getInstance().isPrivacyPolicyValid(PritatixUserManager.getInstance().getLoginUser()));
        // The policy acceptance reaches the server as a separate report that may arrive later than
        // the login answer, hence the wait instead of a direct check.
        waitFor(() -> PlatformServer.reports().toString().contains("policy"));
        assertEquals(0, DialogStack.getInstance().size());
    }

    @Test
    public void wrongInputIsRefused() {
        realNamedUser("player1");
        activity.Login();
        // A five-digit number is refused before any request, so the toast can be checked right
        // away.
        enterPhone("12345");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        nextClick();
        enterPhone(PHONE);
        waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        click("lt_btn_submit");
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        // The typed code always differs from the sent one: if the server sent "000000" the test
        // types "111111", otherwise "000000".
        type(view("item_code"), "et_content", "000000".equals(PlatformServer.lastCode(PHONE)) ? "111111" : "000000");
        nextClick();
        click("lt_btn_submit");
        // The SDK clears the code field after the server refuses the code. Once that has happened,
        // no LoginCallBack may exist.
        waitFor(() -> ((TextView) view("item_code").findViewById(com.pritatix.sdk.util.ResUtil.getId(activity,
                "et_content"))).getText().length() == 0);
        assertNull(last("LoginCallBack"));
    }

    @Test
    public void savedUserLogsInAutomaticallyAndRefusedTokenShowsLoginHome() throws Exception {
        realNamedUser("player1");
        // The first login stores player1 as the user to log in automatically. loginResult() only
        // waits for that login to end.
        passwordLogin("player1", "abc123");
        loginResult();
        launch();
        // After the relaunch, PritatixLogin finds the stored user and logs in with no dialog;
        // Unity's answer carries isAutoLogin true.
        activity.PritatixLogin();
        assertTrue(loginResult().getBoolean("isAutoLogin"));

        // After the server reset the stored token is refused. Login then shows the login home as
        // the only dialog and drops the saved auto-login user.
        PlatformServer.reset();
        launch();
        activity.Login();
        waitFor(() -> DialogStack.getInstance().size() == 1 && view("item_area_phone_num") != null);
        assertNull(PritatixUserManager.getInstance().getAutoLoginUser(activity));
    }

    @Test
    public void passwordLoginFromLoginHome() throws Exception {
        realNamedUser("player1");
        activity.Login();
        click("lt_tv_pwd_login");
        type(view("item_account"), "et_content", "player1");
        type(view("item_password"), "et_content", "wrong1");
        click("lt_btn_submit");
        // The wrong password is refused by the server, so the toast appears only after its answer,
        // hence waitFor.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(view("item_password"), "et_content", "abc123");
        nextClick();
        click("lt_btn_submit");
        assertEquals("player1", loginResult().getString("username"));
    }

    @Test
    public void guestLoginSavesTheGuestAndRemindsToRegister() throws Exception {
        activity.Login();
        click("lt_tv_guest_login");
        // The guest is saved locally before the reminder dialog with its back button appears.
        // Unity's answer is read after that dialog is closed.
        waitFor(() -> PritatixUserManager.getInstance().loadGuestUser() != null && view("lt_iv_dialog_back") != null);
        click("lt_iv_dialog_back");
        JSONObject user = loginResult();
        assertTrue(user.getBoolean("isGuest"));
        assertEquals(PritatixUserManager.getInstance().getGuestUserName(), user.getString("username"));
    }

    @Test
    public void phoneThatMustSendSmsLogsInWithUpstreamCode() throws Exception {
        realNamedUser("player1");
        // For this number the SDK shows the SMS text the player must send instead of a code field.
        PlatformServer.setMoPhone(PHONE);
        activity.Login();
        enterPhone(PHONE);
        waitFor(() -> view("verify_sms_content") != null);
        String code = ((TextView) view("verify_sms_content")).getText().toString();
        // Tells the server that an SMS with that text arrived from PHONE. Confirming the dialog
        // afterwards completes the login.
        PlatformServer.moReceived(PHONE, code);
        click("btn_positive");
        assertEquals("0", loginResult().getString("code"));
    }

    @Test
    public void oneClickLoginThroughCarrier() throws Exception {
        realNamedUser("player1");
        // The carrier reports PHONE, and supportJiyan enables the one-click button. The agreement
        // box is ticked before the button is pressed.
        OneClickLogin.setPhone(PHONE, "mobile");
        JiyanSdkHelper.supportJiyan = true;
        activity.Login();
        waitFor(() -> view("btn_one_click_login") != null);
        click("agreement_btn");
        click("btn_one_click_login");
        assertEquals("player1", loginResult().getString("username"));
    }

    @Test
    public void statusBranchesOfLogin() throws Exception {
        realNamedUser("banned");
        // The banned account gets a message dialog and no login.
        PlatformServer.setBanned("banned");
        passwordLogin("banned", "abc123");
        waitFor(() -> view("lt_tv_common_message") != null);
        assertTrue(((TextView) view("lt_tv_common_message")).getText().toString().contains("封停"));

        DialogStack.getInstance().clear();
        PlatformServer.addUser("minor", "abc123", "13900139000");
        // idNumber(12) makes this account a minor, whose login ends on a message dialog about
        // minors.
        PlatformServer.setRealName("minor", "李四", PlatformServer.idNumber(12));
        passwordLogin("minor", "abc123");
        waitFor(() -> view("lt_tv_common_message") != null
                && ((TextView) view("lt_tv_common_message")).getText().toString().contains("未成年人"));

        DialogStack.getInstance().clear();
        // "banned" holds PHONE, so entering PHONE reaches this password-only account. The negative
        // button of the alert moves to the password page with PHONE already in the account field,
        // and no login answer is sent.
        PlatformServer.setPwdOnly("banned");
        activity.Login();
        enterPhone(PHONE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(PHONE, ((TextView) view("item_account").findViewById(
                com.pritatix.sdk.util.ResUtil.getId(activity, "et_content"))).getText().toString());
        assertNull(last("LoginCallBack"));

        realNamedUser2("guarded");
        // The guardian flag shows a tip with a link before login. Submitting it completes the
        // login.
        PlatformServer.setGuardian("guarded");
        passwordLogin("guarded", "abc123");
        waitFor(() -> view("lt_tv_tip_link") != null);
        click("lt_btn_submit");
        assertEquals("guarded", loginResult().getString("username"));
    }

    /**
     * Same as realNamedUser, except the account gets its own phone number, its ID number comes
     * from idNumber(40), and no sid is returned.
     */
    private void realNamedUser2(String account) {
        PlatformServer.addUser(account, "abc123", "13700137000");
        PlatformServer.setRealName(account, "王五", PlatformServer.idNumber(40));
    }

    @Test
    public void remindersAfterLoginFollowTheUsersFields() throws Exception {
        realNamedUser("player1");
        // Both a leaked password and a notice are pending. The notice shows first, and Unity gets
        // no answer until it is closed.
        PlatformServer.setPasswordLeaked("player1");
        PlatformServer.addNotice("维护公告", "今晚维护");
        passwordLogin("player1", "abc123");
        waitFor(() -> view("lt_tv_notice_title") != null);
        assertNull(last("LoginCallBack"));
        click("lt_btn_notice_close");
        assertEquals("0", loginResult().getString("code"));
        // The alert shown after login is the leaked-password one. Pressing positive raises the
        // stored warn count to "1". settle() gives the database write time to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("1", DbUtil.defaultDB().queryByUsername(activity, "player1").getWarnCount());

        UnityPlayer.clearMessages();
        // With real name required, an account without one gets the real-name form, and closing it
        // answers code -1.
        PlatformServer.setRealNameRequired(true);
        PlatformServer.addUser("unnamed", "abc123", "13600136000");
        passwordLogin("unnamed", "abc123");
        waitFor(() -> view("item_reaName") != null);
        click("lt_iv_dialog_back");
        assertEquals("-1", loginResult().getString("code"));

        UnityPlayer.clearMessages();
        // With zero guest minutes, the guest login shows an expired-time tip. Going back returns
        // to the login home, and no login answer is sent.
        PlatformServer.setGuestMinutes(0);
        activity.Logout();
        activity.Login();
        click("lt_tv_guest_login");
        waitFor(() -> view("lt_tv_tip_content") != null);
        assertTrue(((TextView) view("lt_tv_tip_content")).getText().toString().contains("游客体验时间已用完"));
        click("lt_iv_dialog_back");
        waitFor(() -> view("lt_tv_guest_login") != null);
        assertNull(last("LoginCallBack"));
    }

    @Test
    public void payLoginStaysRefusedUntilItsOrderIsPaid() throws Exception {
        realNamedUser("paid");
        // This account must pay before logging in. Accepting the alert still answers 10019,
        // because the order is unpaid.
        PlatformServer.setPayLogin("paid");
        passwordLogin("paid", "abc123");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("10019", loginResult().getString("code"));

        UnityPlayer.clearMessages();
        // Marks as paid the order the server stores under "login_paid", so the next attempt for
        // this account passes.
        PlatformServer.markPaid(String.valueOf(PlatformServer.order("login_paid").get("orderId")));
        passwordLogin("paid", "abc123");
        // The first alert stays the latest one after its click, so waiting for isShowing is what
        // detects the new alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("0", loginResult().getString("code"));
        // The token in Unity's answer must be the one the server holds for the account. The
        // relaunch then proves this login was saved for auto-login.
        assertEquals(PlatformServer.user("paid").get("token"), loginResult().getString("token"));
        launch();
        activity.PritatixLogin();
        assertTrue(loginResult().getBoolean("isAutoLogin"));
    }

    @Test
    public void faceCheckOnLogin() throws Exception {
        realNamedUser("face");
        // Declining the face check leaves the login unfinished. settle() gives any late answer a
        // chance to show up before the null check.
        PlatformServer.setNeedFace("face", "2");
        passwordLogin("face", "abc123");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(last("LoginCallBack"));

        passwordLogin("face", "abc123");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("0", loginResult().getString("code"));
    }

    @Test
    public void cloudLoginUsesTheTokenAndSetsThePreference() throws Exception {
        realNamedUser("player1");
        passwordLogin("player1", "abc123");
        // The token of a normal password login is reused for CloudLogin, which must resolve it to
        // the same user and store the "cloudLogin" preference.
        String token = loginResult().getString("token");
        UnityPlayer.clearMessages();
        activity.CloudLogin(token);
        assertEquals("player1", loginResult().getString("username"));
        assertEquals(true, SharedPreferencesUtil.get(activity, "cloudLogin", false));
    }

    @Test
    public void qqAndWxLoginNameTheirPlatform() throws Exception {
        // A QQ login creates a new "qq_" account and walks the real-name form, a tip and a
        // password page with two fields, then the real-name form again. Closing it sends the
        // answer, and the server stores the chosen password.
        activity.QQLogin();
        waitFor(() -> view("item_reaName") != null);
        click("lt_iv_dialog_back");
        waitFor(() -> view("lt_tv_tip_content") != null);
        click("lt_btn_submit");
        type(view("item_password"), "et_content", "abc123");
        type(view("item_password2"), "et_content", "abc123");
        click("lt_btn_submit");
        waitFor(() -> view("item_reaName") != null);
        click("lt_iv_dialog_back");
        String qq = loginResult().getString("username");
        assertTrue(qq.startsWith("qq_"));
        assertEquals("abc123", PlatformServer.user(qq).get("pwd"));

        DialogStack.getInstance().clear();
        // The WeChat branch is only checked up to a logged-in user whose name starts with "wx_".
        activity.WxLogin();
        waitFor(() -> PritatixUserManager.getInstance().getLoginUser().getUsername().startsWith("wx_"));
    }

    @Test
    public void switchAccountAndLogout() throws Exception {
        realNamedUser("player1");
        passwordLogin("player1", "abc123");
        loginResult();
        activity.Logout();
        // Logout answers with the username as msg and leaves no user logged in.
        assertEquals("player1", new JSONObject(unity("LogoutCallBack")).getString("msg"));
        assertTrue(!PritatixUserManager.getInstance().isUserLogin());

        UnityPlayer.clearMessages();
        passwordLogin("player1", "abc123");
        loginResult();
        // SwitchAccount logs out with code 0, then shows the login home.
        activity.SwitchAccount();
        assertEquals("0", new JSONObject(unity("LogoutCallBack")).getString("code"));
        waitFor(() -> view("item_area_phone_num") != null);
        assertTrue(!PritatixUserManager.getInstance().isUserLogin());

        // With a global listener set, a logout started in the SDK itself is reported to Unity
        // under that name with action "logout".
        activity.SetGlobalNotificationListener("OnSdkEvent");
        com.pritatix.sdk.PritatixSDK.getInstance().logout(null);
        assertEquals("logout", new JSONObject(unity("OnSdkEvent")).getString("action"));
    }
}
