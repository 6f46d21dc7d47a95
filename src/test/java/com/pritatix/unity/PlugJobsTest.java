package com.pritatix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.google.gson.Gson;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.util.MD5Util;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import stubs.server.PlatformServer;

public class PlugJobsTest extends BridgeTestBase {
    static final String CAM = "android.permission.CAMERA", MIC = "android.permission.RECORD_AUDIO";

    /** A fresh process: the ad stand-in's config is not loaded before the plug-in's initialize. */
    @Before
    @Override
    public void startHost() throws Exception {
        // Clearing the flag before super.startHost() keeps configLoadSuccess() false until the
        // plug-in calls initialize. Config callbacks registered during startup then wait for
        // initialize's dispatch instead of firing at registration.
        Field f = GMMediationAdSdk.class.getDeclaredField("sConfigLoaded");
        f.setAccessible(true);
        f.set(null, false);
        super.startHost();
    }

    /**
     * Keeps the text (index 2) of each recorded message whose method (index 1) matches, in send
     * order. messages() hands back a copy, so later sends do not change the list.
     */
    List<String> all(String method) {
        List<String> l = new ArrayList<>();
        for (String[] m : UnityPlayer.messages()) if (method.equals(m[1])) l.add(m[2]);
        return l;
    }

    /**
     * Throws if no dialog has been shown, because getLatestAlertDialog() then gives null. Idling
     * runs the work the click posted before the caller asserts.
     */
    void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The trailing space keeps "adLog" from also matching a report named, say, "adLogX".
     */
    List<String> reports(String name) {
        List<String> l = new ArrayList<>();
        for (String r : PlatformServer.reports()) if (r.startsWith(name + " ")) l.add(r);
        return l;
    }

    /**
     * Waits for at least n adLog reports, then reduces their statuses to a sorted set, so
     * duplicates and arrival order vanish. For example, statuses 3, 1, 3 give "[1, 3]".
     */
    String adStatuses(int n) {
        waitFor(() -> reports("adLog").size() >= n);
        TreeSet<Integer> s = new TreeSet<>();
        // The status must follow '{' or a space, so "substatus=" does not match. A report with no
        // status leaves the whole line, and Integer.valueOf then throws.
        for (String r : reports("adLog")) s.add(Integer.valueOf(r.replaceAll(".*[{ ]status=(-?\\d+).*", "$1")));
        return s.toString();
    }

    @Test
    public void showAdPlaysRewardedVideoAndRewardCarriesReportData() {
        activity.ShowAd("OfficialAd", "{\"adType\":\"1\",\"userId\":\"42\",\"place\":\"p\"}", "Cb");
        // The five Cb answers run code 3, 4, 8, a second 8 that carries data, then 7. The joined
        // check skips index 3, which is parsed as JSON below.
        waitFor(() -> all("Cb").size() == 5);
        List<String> got = all("Cb");
        assertEquals("{\"code\":\"3\"}{\"code\":\"4\"}{\"code\":\"8\"}{\"code\":\"7\"}", got.get(0) + got.get(1) + got.get(2) + got.get(4));
        Map<?, ?> reward = new Gson().fromJson(got.get(3), Map.class);
        Map<?, ?> data = (Map<?, ?>) reward.get("data");
        assertEquals("8", reward.get("code"));
        // Gson reads JSON numbers in a Map as Double, hence "10.0". Account is "pritatix" plus the
        // userId, sid is the userId and place echoes the argument.
        assertEquals("pritatix42|42|reward_pos|p|10.0|" + MD5Util.getMD5("demo42pritatix42pritatix" + SdkConstant.G_2),
                data.get("account") + "|" + data.get("sid") + "|" + data.get("placeId") + "|" + data.get("place")
                        + "|" + data.get("status") + "|" + data.get("sign"));
        // The rewarded path yields seven adLog reports; the interstitial test below lacks the 8.
        assertEquals("[1, 2, 3, 4, 7, 8, 9]", adStatuses(7));
        assertTrue(reports("adLog").get(0).contains("account=pritatix42"));
    }

    @Test
    public void showAdWithoutArgsOrWithANumericUserIdPlaysTheRewardedVideo() {
        activity.ShowAd("OfficialAd", null, "Cb");
        waitFor(() -> all("Cb").size() == 5);
        activity.ShowAd("OfficialAd", "{\"adType\":\"1\",\"userId\":42}", "Cb");
        waitFor(() -> all("Cb").size() == 10);
        // Both runs open with code 3; index 5 is the first answer of the second run.
        assertEquals("{\"code\":\"3\"}{\"code\":\"3\"}", all("Cb").get(0) + all("Cb").get(5));
        // Index 8 is the second run's data message (5 + 3): a numeric userId 42 still comes back
        // as the string "42", not 42.0.
        assertEquals("42", ((Map<?, ?>) new Gson().fromJson(all("Cb").get(8), Map.class).get("data")).get("sid"));
    }

    @Test
    public void showAdOldFormShowsInterstitialToAdCallBack() {
        // The two-argument form has no callback name and answers on "AdCallBack" instead.
        activity.ShowAd("OfficialAd", "{\"adType\":\"2\"}");
        waitFor(() -> all("AdCallBack").size() == 4);
        assertEquals("{\"code\":\"3\"}{\"code\":\"4\"}{\"code\":\"7\"}", String.join("", all("AdCallBack").subList(0, 3)));
        Map<?, ?> data = (Map<?, ?>) new Gson().fromJson(all("AdCallBack").get(3), Map.class).get("data");
        // With no userId, the account is built by string concatenation with null, giving
        // "pritatixnull".
        assertEquals("pritatixnull inter_pos 10.0", data.get("account") + " " + data.get("placeId") + " " + data.get("status"));
        assertEquals("[1, 2, 3, 4, 7, 9]", adStatuses(6));
    }

    @Test
    public void adConfigWithoutSectionMReportsTheFailure() {
        PlatformServer.setNoAdSection();
        // A new activity is built after setNoAdSection so that its startup reads a config without
        // the ad section.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitFor(() -> !reports("adLog").isEmpty());
        assertTrue(reports("adLog").get(0), reports("adLog").get(0).matches(".*error=获取Msdk配置信息失败.*status=-1.*"));
    }

    @Test
    public void startJoinsQQGroupWithTheConfigKey() {
        activity.Start("WakeTool", "{\"type\":\"joinQQGroup\"}", "Cb");
        // The answer is checked straight after Start, with no wait, so it is sent synchronously.
        assertEquals("{\"msg\":\"\",\"code\":\"1\"}", unity("Cb"));
        assertEquals("demokey", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void wakeToolOffersDownloadThenOpensTapTapPages() {
        activity.Start("WakeTool", "{\"type\":\"tapComment\"}", "Cb");
        // No answer comes until the download dialog is pressed.
        assertNull(last("Cb"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"msg\":\"\",\"code\":\"-5\"}", unity("Cb"));
        assertEquals("?app_id=demoapp", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo tap = new PackageInfo();
        tap.packageName = "com.taptap";
        // Registering the package makes TapGameUtil.isTapTapInstalled find it, so the next calls
        // open TapTap pages instead of offering a download.
        shadowOf(activity.getPackageManager()).installPackage(tap);
        activity.Start("WakeTool", "{\"type\":\"tapComment\"}", "Cb");
        activity.Start("WakeTool", "{\"type\":\"\"}", "Cb");
        assertEquals("{\"msg\":\"\",\"code\":\"1\"}", last("Cb"));
        // getNextStartedActivity consumes the most recent intent first: the empty type's update
        // page, then the earlier tapComment's review page.
        Intent wake = shadowOf(activity).getNextStartedActivity(), review = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.taptap taptap://taptap.com/app?app_id=demoapp&source=outer%7Creview&tab_name=review",
                review.getPackage() + " " + review.getDataString());
        // %7C is the URI-encoded '|' of the source "outer|update".
        assertEquals("taptap://taptap.com/app?app_id=demoapp&source=outer%7Cupdate", wake.getDataString());
    }

    @Test
    public void startAnswersUnknownPlugUnknownTypeAndNullParam() {
        activity.Start("Nope", "{}", "Cb");
        activity.Start("WakeTool", "{\"type\":\"x\"}", "Cb");
        activity.Start("WakeTool", null, "Cb");
        // Raw JSON strings are compared, so key order matters; it differs between the unknown-plug
        // answer and the other two.
        assertEquals("[{\"code\":\"-2\",\"msg\":\"暂不支持\"}, {\"msg\":\"传入的type暂不支持\",\"code\":\"-2\"}, "
                + "{\"msg\":\"\",\"code\":\"-1\"}]", all("Cb").toString());
    }

    @Test
    public void showPermissionTipAsksAndAnswersAgreeAndDisagree() {
        activity.ShowPermissionTip("{\"permissions\":[\"" + CAM + "\",\"" + MIC + "\"],\"tip\":\"why\"}", "Cb");
        assertEquals("why", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(CAM, MIC), List.of(asked.requestedPermissions));
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so the answer puts CAM before the
        // '@' and MIC after it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1});
        assertEquals(CAM + "@" + MIC, unity("Cb"));
    }

    @Test
    public void permissionTipCancelDisagreesAndGrantedNeedsNoTip() {
        // The plain comma-separated form with no tip; cancelling returns every permission after
        // the '@' and requests none.
        activity.ShowPermissionTip(CAM + "," + MIC, "Cb");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("@" + CAM + "," + MIC, unity("Cb"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(CAM);
        // Resetting lets the null check below see only dialogs shown after this point.
        ShadowAlertDialog.reset();
        activity.ShowPermissionTip(CAM, "Cb");
        // An already granted permission is answered at once, with no dialog.
        assertEquals(CAM + "@", last("Cb"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eventReportBothFormsReachServerAnswerOnlyNamedMethod() {
        activity.EventReport("p", "k1", "v1", "Ev");
        activity.EventReport("p", "k2", "v2", "");
        activity.EventReport("p", "k3", "v3");
        waitFor(() -> reports("eventReport").size() == 3);
        assertEquals("{\"code\":\"0\",\"msg\":\"成功\"}", unity("Ev"));
        // Settling first lets any late answer from the empty-name or three-argument call be
        // counted.
        settle();
        assertEquals(2, UnityPlayer.messages().size());
        assertTrue(reports("eventReport").stream()
                .anyMatch(r -> r.contains("key=k3") && r.contains("plug=p") && r.contains("value=v3")));
    }

    @Test
    public void onDestroyClosesPlugins() {
        activity.ShowPermissionTip(CAM, "Cb");
        press(AlertDialog.BUTTON_POSITIVE);
        activity.ShowAd("OfficialAd", "{\"adType\":\"1\"}", "Cb");
        // Destroy comes after the permission request and the ad show are started but before either
        // answers.
        activity.onDestroy();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{CAM}, new int[]{0});
        waitFor(GMMediationAdSdk::configLoadSuccess);
        settle();
        // Neither the permission result delivered after destroy nor any ad event reached Cb.
        assertNull(last("Cb"));
        // Only status 1, and at most 2, was logged; no show status from 3 on.
        assertTrue(adStatuses(1).matches("\\[1(, 2)?]"));
    }
}
