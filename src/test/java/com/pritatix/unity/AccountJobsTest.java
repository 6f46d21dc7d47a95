/*
 * Runs Robolectric end-to-end tests of account flows driven through the Unity bridge activity and
 * the stub PlatformServer: account center, guest upgrade, binding a phone, real-name checks with
 * and without a face check, changing and recovering a password, the SMS captcha and overseas area
 * codes. Results are read from Unity messages, toasts, the showing dialogs and the user record
 * held by the stub server. Helpers find the newest showing dialog, wait for a title, type into
 * named input items and tap views after advancing the main looper 600 ms.
 */
package com.pritatix.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.util.ResUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.server.PlatformServer;

public class AccountJobsTest extends BridgeTestBase {
    /**
     * A with PWD is the account that login() creates; PHONE is the phone given to it at creation,
     * and NEW is a number bound or registered during a test.
     */
    static final String A = "zhang", PWD = "abc123", PHONE = "13800138000", NEW = "13900139000";
    /**
     * An ID number taken from the stub server and used as the real-name ID in every test.
     */
    final String id = PlatformServer.idNumber(30);

    void tap(String name) {
        // 600 ms is longer than the 500 ms gap ClickProxy enforces between accepted clicks, so
        // back-to-back taps are not dropped; idling also runs posted main-thread work first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(name);
    }

    void put(String item, String text) {
        // Each input item holds an et_content field, and the text goes there.
        type(view(item), "et_content", text);
    }

    @Override
    protected Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    String title() {
        // Gives the empty string when no dialog is showing or the dialog has no title view.
        TextView t = dialog() == null ? null : (TextView) view("lt_tv_dialog_title");
        return t == null ? "" : t.getText().toString();
    }

    void at(String t) {
        // Matches by substring, so at("实名认证") is also met by the title 实名认证账号.
        waitFor(() -> title().contains(t));
    }

    String sendCode(String phone) {
        tap("tv_code");
        // Waits for both the sent toast and the code recorded on the stub server, then returns
        // that code so the test can type it.
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()) && PlatformServer.lastCode(phone) != null);
        return PlatformServer.lastCode(phone);
    }

    Map<String, Object> user(String account) {
        return PlatformServer.user(account);
    }

    void login(String phone, boolean realName) {
        PlatformServer.addUser(A, PWD, phone);
        // realName stores a verified identity on the server before login, so the SDK finishes
        // login at once.
        if (realName) PlatformServer.setRealName(A, "张三", id);
        PritatixUserManager.getInstance().login(activity, A, PWD);
        // Only then does the test wait for LoginCallBack; without realName the caller handles the
        // real-name dialog that follows login.
        if (realName) unity("LoginCallBack");
    }

    void nameId(String submitTitle) {
        // Waits for the given title before typing, then submits a real name and the shared ID
        // number.
        at(submitTitle);
        put("item_reaName", "李四");
        put("item_idCard", id);
        tap("lt_btn_submit");
    }

    void guest() {
        activity.Login();
        tap("lt_tv_guest_login");
        // A notice dialog follows guest login; closing it with back finishes the guest login.
        at("温馨提示");
        tap("lt_iv_dialog_back");
        assertTrue(unity("LoginCallBack").contains("\"isGuest\":true"));
        // Clears recorded messages so later checks see only messages sent after guest login.
        UnityPlayer.clearMessages();
    }

    void face() {
        // Accepts the newest AlertDialog with its positive button; the face-check tests use this
        // for the face prompt.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void loggedIn() {
        waitFor(() -> last("LoginCallBack") != null);
        // Any LoginCallBack is awaited first, then its JSON must carry code "0".
        assertTrue(last("LoginCallBack").contains("\"code\":\"0\""));
    }

    @Test
    public void accountCenter() {
        login(PHONE, true);
        activity.AccountCenter();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // For a logged-in user AccountCenter starts a page whose url ends with the account path
        // and the sid the server stored for A.
        assertTrue(page.getStringExtra("url").endsWith("/page/account?sid=" + user(A).get("sid")));
        assertTrue(page.getStringExtra("userInfo").contains(A));
        activity.Logout();
        guest();
        // For a guest, AccountCenter shows the 账号中心 dialog instead, and its submit leads to the
        // 注册并认证 bind page.
        activity.AccountCenter();
        at("账号中心");
        tap("lt_btn_submit");
        at("注册并认证");
    }

    @Test
    public void modifyPasswordFromAccountPageLogsOutThroughGlobalListener() throws Exception {
        login(PHONE, true);
        activity.SetGlobalNotificationListener("G");
        activity.AccountCenter();
        // Builds the SdkActivity that AccountCenter started, then takes its WebView as the first
        // child of the content view.
        SdkActivity page = Robolectric.buildActivity(SdkActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(web).getJavascriptInterface("PritatixSdk");
        // Calls modifyPwd on the JavaScript interface registered as PritatixSdk, as the page
        // itself would.
        Method modify = bridge.getClass().getMethod("modifyPwd");
        modify.setAccessible(true);
        modify.invoke(bridge);
        at("修改登录密码");
        put("item_area_phone_num", PHONE);
        put("item_code", sendCode(PHONE));
        tap("lt_btn_submit");
        at("设置新密码");
        put("item_password", "new456");
        put("item_password2", "new456");
        tap("lt_btn_submit");
        // After the change, the global listener G gets a logout action, the server holds the new
        // password, the SDK user is logged out and no LogoutCallBack is sent.
        JSONObject g = new JSONObject(unity("G"));
        assertEquals("logout", g.getString("action"));
        assertEquals("new456", user(A).get("pwd"));
        assertFalse(PritatixUserManager.getInstance().isUserLogin());
        assertNull(last("LogoutCallBack"));
    }

    @Test
    public void guestUpgradesWithIdAndPhoneThenSetsPassword() {
        upgradeGuestWithIdAndPhone();
        at("设置密码");
        // Before any password is set, the server already keeps the ID under the NEW account, with
        // isFast "0".
        assertEquals(id, user(NEW).get("idNo"));
        assertEquals("0", user(NEW).get("isFast"));
        tap("lt_btn_submit");
        at("设置新密码");
        newPwd("new123", "new123");
        loggedIn();
        // The login result names the NEW phone as username, directly followed by the uid field.
        assertTrue(last("LoginCallBack").contains("\"username\":\"" + NEW + "\",\"uid\""));
        assertEquals("new123", user(NEW).get("pwd"));
    }

    /** A guest opens the bind page and sends name, ID number, a new phone and its code. */
    private void upgradeGuestWithIdAndPhone() {
        guest();
        activity.ShowBindAccountPage();
        nameId("注册并认证");
        put("item_area_phone_num", NEW);
        put("item_code", sendCode(NEW));
        // The agreement box is ticked before submit.
        tap("lt_agreement_btn");
        tap("lt_btn_submit");
    }

    @Test
    public void upgradeThatAsksForNewLoginShowsLoginHome() {
        // Makes the stub server answer the upgrade with a request to log in again, so the SDK
        // returns to the phone-login dialog with a toast and sends no LoginCallBack.
        PlatformServer.setUpgradeRelogin(true);
        upgradeGuestWithIdAndPhone();
        at("手机号登录");
        assertEquals("升级成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(last("LoginCallBack"));
    }

    @Test
    public void guestExistingAccountGetsBindTip() {
        // PHONE already belongs to another account, so asking for a code on the bind-existing page
        // shows a tip naming that phone.
        PlatformServer.addUser("other", PWD, PHONE);
        guest();
        activity.ShowBindAccountPage();
        at("注册并认证");
        tap("lt_tv_link");
        at("绑定已有账号");
        put("item_area_phone_num", PHONE);
        tap("tv_code");
        at("温馨提示");
        assertTrue(((TextView) view("lt_tv_tip_content")).getText().toString().contains(PHONE));
    }

    @Test
    public void registeredUserBindsPhone() {
        login(null, true);
        activity.ShowBindAccountPage();
        at("绑定手机");
        put("item_area_phone_num", NEW);
        put("item_code", sendCode(NEW));
        tap("lt_btn_submit");
        // Waits for the SDK's own user record to show bind "1" before checking the phone stored on
        // the server.
        waitFor(() -> "1".equals(PritatixUserManager.getInstance().getLoginUser().getBind()));
        assertEquals(NEW, user(A).get("phone"));
    }

    @Test
    public void realNameWithBoundPhoneGoesThroughFaceCheck() {
        login(PHONE, false);
        at("实名认证账号");
        // setNeedFace(A, "2") is applied after login but before submit, so the real-name submit
        // leads to the face prompt.
        PlatformServer.setNeedFace(A, "2");
        nameId("实名认证账号");
        face();
        loggedIn();
        assertEquals(id, user(A).get("idNo"));
    }

    @Test
    public void realNameWithoutPhoneAsksPhoneAndCode() {
        login(null, false);
        nameId("实名认证");
        put("item_area_phone_num", NEW);
        put("item_code", sendCode(NEW));
        tap("lt_btn_submit");
        loggedIn();
        assertEquals(id, user(A).get("idNo"));
        assertEquals(NEW, user(A).get("phone"));
    }

    @Test
    public void cloudLoginRealName() {
        login(PHONE, false);
        at("实名认证账号");
        // Remembers the real-name dialog opened by the first login, then waits for CloudLogin with
        // the same token to show a different one.
        Dialog first = dialog();
        activity.CloudLogin((String) user(A).get("token"));
        waitFor(() -> dialog() != first && dialog() != null);
        PlatformServer.setNeedFace(A, "2");
        nameId("实名认证账号");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("the cloud bind skips the face check", id, user(A).get("idNo"));
        face();
        loggedIn();
    }

    @Test
    public void payRemindsUnverifiedUserToRealName() {
        login(PHONE, false);
        at("实名认证账号");
        // Closing the real-name dialog with back still completes login, leaving the user
        // unverified.
        tap("lt_iv_dialog_back");
        loggedIn();
        UnityPlayer.clearMessages();
        activity.Pay("{\"gameOrder\":\"g1\",\"amount\":\"6\"}");
        // Paying as an unverified user shows an AlertDialog; its positive button sends a
        // PayCallBack containing -1005 and opens real-name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(unity("PayCallBack").contains("-1005"));
        nameId("实名认证账号");
        loggedIn();
        assertEquals(id, user(A).get("idNo"));
    }

    /** Registered user logs out, opens find-password from LoginDialog, enters account and phone; answers the code. */
    String findPwd() {
        login(PHONE, true);
        activity.Logout();
        activity.Login();
        tap("lt_tv_pwd_login");
        tap("lt_tv_find_pwd");
        at("找回密码");
        put("item_account", A);
        tap("lt_btn_submit");
        // The phone field appears only after the account step is submitted.
        waitFor(() -> view("item_area_phone_num") != null);
        put("item_area_phone_num", PHONE);
        return sendCode(PHONE);
    }

    void newPwd(String p1, String p2) {
        put("item_password", p1);
        put("item_password2", p2);
        tap("lt_btn_submit");
    }

    @Test
    public void findPasswordFromLoginDialog() {
        put("item_code", findPwd());
        // Before the reset, the SDK still holds the old saved password for A.
        assertEquals(PWD, PritatixUserManager.getInstance().getPassword(activity, A));
        tap("lt_btn_submit");
        at("设置新密码");
        newPwd("new123", "new123");
        waitFor(() -> "new123".equals(user(A).get("pwd")));
        at("账号密码登录");
        // After the reset, the saved password for A is cleared, so the login dialog must be given
        // the new one.
        assertEquals("", PritatixUserManager.getInstance().getPassword(activity, A));
        UnityPlayer.clearMessages();
        put("item_password", "new123");
        tap("lt_btn_submit");
        loggedIn();
    }

    @Test
    public void captchaAfterDailyLimit() {
        // With a daily limit of 1, the first code is sent normally and the next request is
        // answered with a captcha.
        PlatformServer.setSmsDailyLimit(1);
        login(null, false);
        nameId("实名认证");
        put("item_area_phone_num", NEW);
        String first = sendCode(NEW);
        // Advances the clock 31 s before asking for a second code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tap("tv_code");
        at("安全验证");
        // Types the captcha text shown in lt_tv_captcha; success is a new code on the server.
        type(dialog().getWindow().getDecorView(), "lt_et_captcha",
                ((TextView) view("lt_tv_captcha")).getText().toString());
        tap("lt_btn_submit");
        waitFor(() -> !first.equals(PlatformServer.lastCode(NEW)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void overseaAreaPrefixesNumber() throws Exception {
        // Reads the config map held by SdkConfigManager through reflection and turns on
        // supportOversea both at the top level and in the pritatix section.
        Field f = SdkConfigManager.class.getDeclaredField("mConfig");
        f.setAccessible(true);
        Map<String, Object> cfg = (Map<String, Object>) f.get(SdkConfigManager.getInstance());
        Map<String, Object> pritatix = (Map<String, Object>) cfg.get("pritatix");
        cfg.put("supportOversea", "1");
        pritatix.put("supportOversea", "1");
        try {
            // launch() runs again after the change, before any page is opened.
            launch();
            login(null, true);
            activity.ShowBindAccountPage();
            at("绑定手机");
            tap("country_area_choose");
            ListView list = dialog().findViewById(ResUtil.getId(activity, "lt_lv_country"));
            // Picks the second country row, which the test expects to prefix the number with
            // (852).
            list.performItemClick(null, 1, 1);
            at("绑定手机");
            put("item_area_phone_num", "61234567");
            // Codes are recorded on the server under the prefixed number.
            put("item_code", sendCode("(852)61234567"));
            tap("lt_btn_submit");
            waitFor(() -> "(852)61234567".equals(user(A).get("phone")));
        } finally {
            // Both flags are reset in finally, so the other tests run with supportOversea "0".
            cfg.put("supportOversea", "0");
            pritatix.put("supportOversea", "0");
        }
    }

    @Test
    public void passwordRulesAndWrongCode() {
        findPwd();
        // The code step accepts any code; a wrong one is reported only when the new password is
        // submitted.
        put("item_code", "000000");
        tap("lt_btn_submit");
        at("设置新密码");
        // Each bad password paired with text its toast must contain: too short, longer than 16, a
        // non-ASCII character, letters only and digits only.
        String[][] bad = {{"a1", "至少6位"}, {"abc1234567890abcd", "不能超过16位"}, {"abc中123", "特殊字符"},
                {"abcdefgh", "2种"}, {"123456789", "2种"}};
        for (String[] b : bad) {
            newPwd(b[0], b[0]);
            assertTrue(b[0], ShadowToast.getTextOfLatestToast().contains(b[1]));
        }
        newPwd("new123", "new124");
        assertEquals("两次输入的密码不同", ShadowToast.getTextOfLatestToast());
        newPwd("new123", "new123");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps PWD after the rejected code.
        assertEquals(PWD, user(A).get("pwd"));
    }
}
