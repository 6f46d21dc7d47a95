/*
 * Covers the bridge calls of AppActivity that are neither login nor pay: opening pages,
 * activation, quitting, property and device queries, role reports, sharing, channel calls and
 * permissions. Opened pages are checked through the Intent the activity starts for SdkActivity,
 * and sometimes by fetching the URL and reading its content. Calls for the "pritatix" channel are
 * served, while the other channel names tested answer NO or its code. answer() clears Unity's
 * messages after reading, so a second call with the same callback name waits for a fresh answer.
 */
package com.pritatix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.server.PlatformServer;

public class OtherJobsTest extends BridgeTestBase {
    /**
     * Share, Request and GetChannelExtInfo answer this full JSON for an unsupported channel.
     * Connect and Disconnect answer only its code, "-2".
     */
    private static final String NO = "{\"code\":\"-2\",\"msg\":\"暂不支持\"}";
    /**
     * Set inside started()'s lambda, so page() can read the extras of the intent that
     * getNextStartedActivity already took off the queue.
     */
    private Intent next;

    /**
     * Logs in a real-named adult and waits for LoginCallBack, so later calls see a logged-in user.
     */
    private void login() {
        PlatformServer.addUser("amy", "pw123456", "13800138000");
        PlatformServer.setRealName("amy", "张三", PlatformServer.idNumber(30));
        PritatixUserManager.getInstance().login(activity, "amy", "pw123456");
        unity("LoginCallBack");
    }

    private String answer(String method) {
        String s = unity(method);
        UnityPlayer.clearMessages();
        return s;
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so it is kept in next on the same
        // call that finds it.
        waitFor(() -> (next = shadowOf(activity).getNextStartedActivity()) != null);
        return next;
    }

    /** The URL of the SdkActivity page just started. */
    private String page() {
        assertEquals(SdkActivity.class.getName(), started().getComponent().getClassName());
        return next.getStringExtra("url");
    }

    private String url(String name) {
        return SdkConfigManager.getInstance().getPageUrl(name);
    }

    /**
     * Any failure yields "", so a waitFor on the content keeps polling until the page serves what
     * the test expects.
     */
    private static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Waits for an alert other than old. Passing null waits for the first one; passing the
     * previous dialog waits for a new one.
     */
    private AlertDialog alert(AlertDialog old) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void helperOpensTheHelpPageWithTheRole() {
        activity.Helper("12", "Ann Lee", "s1");
        String u = page();
        // The role arguments become query parameters, with the space in the name encoded as %20.
        assertEquals(url("help") + "?roleLevel=12&roleName=Ann%20Lee&zone=s1", u);
        assertTrue(fetch(u).contains("帮助中心"));
    }

    @Test
    public void showHelpPageOpensTheHelpPage() {
        activity.ShowHelpPage();
        assertEquals(url("help"), page());
    }

    @Test
    public void showWebViewOpensTheGivenUrl() {
        // ShowWebView takes either JSON with a "url" field or a bare URL.
        activity.ShowWebView("{\"url\":\"https://example.com/a\"}");
        assertEquals("https://example.com/a", page());
        activity.ShowWebView("https://example.com/b");
        assertEquals("https://example.com/b", page());
    }

    @Test
    public void verifySmsProblemsLinkOpensTheHelpPage() {
        // A phone that must send an SMS leads to the page with the top tip link. That link opens
        // the help page.
        PlatformServer.setMoPhone("13900139000");
        activity.Login();
        waitFor(() -> dialog() != null && view("item_area_phone_num") != null);
        type(view("item_area_phone_num"), "et_content", "13900139000");
        click("lt_btn_submit");
        waitFor(() -> view("lt_tv_top_tip") != null);
        click("lt_tv_top_tip");
        assertTrue(page().startsWith(url("help")));
        // No parameter of the link may be the text "null".
        assertFalse(next.getStringExtra("url").contains("null"));
    }

    @Test
    public void activateReachesTheServer() throws Exception {
        activity.Activate();
        assertEquals("0", new JSONObject(answer("ActivateCallBack")).getString("code"));
        // Activation is answered with code 0 and also leaves an "activate " report at the server.
        assertTrue(PlatformServer.reports().stream().anyMatch(r -> r.startsWith("activate ")));
    }

    @Test
    public void quitConfirmedTellsUnityCancelledDoesNothing() throws Exception {
        activity.Quit();
        AlertDialog d = alert(null);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the negative button nothing may reach Unity. settle() gives any late answer time
        // to arrive.
        settle();
        assertNull(last("QuitCallBack"));
        activity.Quit();
        // Passing d makes alert() wait for the second quit alert. Confirming it answers code 0 but
        // does not finish the activity.
        alert(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("0", new JSONObject(answer("QuitCallBack")).getString("code"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void quitGameEndsTheActivity() {
        activity.QuitGame();
        assertTrue(activity.isFinishing());
        // Unlike Quit, QuitGame finishes the activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void getPropertiesAnswersOwnKeysAndTheConfigs() {
        // terminInfo and osVer come from Build, "game" comes from the configuration, and an
        // unknown key answers "".
        assertEquals(Build.MODEL, activity.GetProperties("terminInfo"));
        assertEquals(Build.VERSION.RELEASE, activity.GetProperties("osVer"));
        assertEquals("demo", activity.GetProperties("game"));
        assertEquals("", activity.GetProperties("noSuchKey"));
    }

    @Test
    public void getDeviceInfoAnswersJson() throws Exception {
        JSONObject all = new JSONObject(activity.GetDeviceInfo());
        assertEquals(activity.getPackageName(), all.getString("packageName"));
        assertEquals(Build.MODEL, all.getString("model"));
        // Spaces around the keys are trimmed, so exactly three fields come back. sdkInt is a bare
        // number in the last place.
        String some = activity.GetDeviceInfo("model, osVer ,sdkInt");
        assertEquals(3, new JSONObject(some).length());
        assertEquals(Build.VERSION.RELEASE, new JSONObject(some).getString("osVer"));
        assertTrue(some.contains("\"sdkInt\":" + Build.VERSION.SDK_INT + "}"));
    }

    @Test
    public void roleReportsReachTheServer() throws Exception {
        String role = "{\"roleId\":\"r1\",\"level\":\"7\"}";
        activity.LevelUpReport(role);
        activity.LoginReport(role);
        activity.CreateRoleReport(role);
        // The three reports are answered separately and may come in any order, so the test waits
        // until all three ReportCallBack messages exist.
        waitFor(() -> UnityPlayer.messages().stream().filter(m -> "ReportCallBack".equals(m[1])).count() == 3);
        for (String[] m : UnityPlayer.messages()) {
            if ("ReportCallBack".equals(m[1])) {
                assertEquals("0", new JSONObject(m[2]).getString("code"));
            }
        }
        List<String> r = PlatformServer.reports();
        for (String kind : new String[]{"levelUp", "login", "createRole"}) {
            // Each report must record its kind and the role JSON exactly as Unity passed it.
            assertTrue(r.stream().anyMatch(s -> s.startsWith("roleReport ") && s.contains("kind=" + kind)
                    && s.contains("role=" + role)));
        }
    }

    @Test
    public void malformedRoleJsonIsRefused() throws Exception {
        activity.LoginReport("{bad");
        // Malformed role JSON is answered -1 with the report type, and nothing reaches the server.
        JSONObject o = new JSONObject(answer("ReportCallBack"));
        assertEquals("-1", o.getString("code"));
        assertEquals("login", o.getString("type"));
        assertFalse(PlatformServer.reports().stream().anyMatch(s -> s.startsWith("roleReport")));
    }

    @Test
    public void shareAndInviteOpenTheShareSheet() throws Exception {
        // For "pritatix", Share opens a chooser around an ACTION_SEND intent whose text is taken
        // from the JSON "text" field. Invite passes its text as given.
        activity.Share("pritatix", "{\"text\":\"hi\"}", "S");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("0", new JSONObject(answer("S")).getString("code"));
        activity.Invite("pritatix", "come", "I");
        assertEquals("come", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("0", new JSONObject(answer("I")).getString("code"));
    }

    @Test
    public void connectAndDisconnectFollowTheLoginState() {
        activity.Connect("pritatix", "C");
        // Connect answers "0" while no one is logged in and "1" after login. Disconnect logs the
        // user out.
        assertEquals("0", answer("C"));
        login();
        activity.Connect("pritatix", "C");
        assertEquals("1", answer("C"));
        activity.Disconnect("pritatix", "D");
        assertEquals("0", answer("D"));
        assertFalse(PritatixUserManager.getInstance().isUserLogin());
    }

    @Test
    public void requestIsAdultAsksTheServer() throws Exception {
        login();
        activity.Request("pritatix", "isAdult", "R");
        // The account from login() was real-named with idNumber(30), and the server counts it as
        // adult.
        assertEquals("1", new JSONObject(answer("R")).getString("adult"));
    }

    @Test
    public void channelExtInfoAnswersTheMimiId() throws Exception {
        login();
        activity.GetChannelExtInfo("pritatix", "", "X");
        // mimiId is "MM" followed by the uid the server holds for the account.
        assertEquals("MM" + PlatformServer.user("amy").get("uid"), new JSONObject(answer("X")).getString("mimiId"));
    }

    @Test
    public void submittedScoresShowInTheLeaderboard() {
        login();
        activity.SubmitScore("pritatix", "lb1", 300);
        activity.ShowLeaderboards("pritatix");
        String u = page();
        assertTrue(u.startsWith(url("leaderboard")));
        // The score may reach the server after the page opens, so the page is fetched again until
        // it lists it.
        waitFor(() -> fetch(u).contains("amy: 300"));
    }

    @Test
    public void unlockedAchievementsShowInTheAchievementsPage() {
        login();
        activity.UnlockAchievement("pritatix", "a1", 2);
        activity.ShowAchievements("pritatix");
        String u = page();
        assertTrue(u.startsWith(url("achievements")));
        // The page must list both the achievement id and the value unlocked for the user.
        waitFor(() -> fetch(u).contains("a1") && fetch(u).contains("amy: 2"));
    }

    @Test
    public void otherChannelNamesAreNotSupported() {
        login();
        activity.Share("gp", "hi", "S");
        activity.Request("gp", "isAdult", "R");
        activity.GetChannelExtInfo("gp", "", "X");
        activity.Connect("gp", "C");
        activity.Disconnect("gp", "D");
        assertEquals(NO, unity("S"));
        assertEquals(NO, unity("R"));
        assertEquals(NO, unity("X"));
        assertEquals("-2", unity("C"));
        assertEquals("-2", unity("D"));
        // Disconnect for "gp" must not log the user out.
        assertTrue(PritatixUserManager.getInstance().isUserLogin());
        activity.ShowLeaderboards("gp");
        // ShowLeaderboards for an unsupported channel only shows a toast and starts no page.
        settle();
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionResultsReachThePlugIn() {
        activity.ShowPermissionTip(Manifest.permission.CAMERA, "P");
        // The tip alert comes first. The permission result is then fed in with request code 7301,
        // as the system would deliver it.
        alert(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.onRequestPermissionsResult(7301, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Unity gets the granted permission followed by "@".
        assertEquals(Manifest.permission.CAMERA + "@", unity("P"));
    }
}
