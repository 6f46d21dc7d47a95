/*
 * Checks AppActivity.Pay and GetPayOrderStatus against the order records PlatformServer keeps. A
 * logged-in adult gets an unpaid order, whose status follows the server. Guests, users without
 * real name and minors over the limit are stopped by an alert before any order exists. refused()
 * holds the shared steps of those refusal cases, and answer() clears Unity's messages so each
 * check waits for a new answer.
 */
package com.pritatix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import stubs.server.PlatformServer;

public class PayJobsTest extends BridgeTestBase {
    /**
     * Values given as strings; the first pay test sends numbers instead, and the server stores the
     * same strings either way.
     */
    private static final String ORDER = "{\"gameOrder\":\"g1\",\"amount\":\"60\",\"productId\":\"gem\"}";

    /**
     * An age of 0 leaves the account without real name. No phone is bound.
     */
    private void login(String account, int age) {
        PlatformServer.addUser(account, "pw123456", null);
        if (age > 0) {
            PlatformServer.setRealName(account, "张三", PlatformServer.idNumber(age));
        }
        PritatixUserManager.getInstance().login(activity, account, "pw123456");
    }

    private JSONObject answer(String method) throws Exception {
        JSONObject o = new JSONObject(unity(method));
        UnityPlayer.clearMessages();
        return o;
    }

    /** Pays ORDER, checks the reminder's text, answers it with the button and checks Unity's answer. */
    private void refused(String message, int button) throws Exception {
        activity.Pay(ORDER);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains(message));
        d.getButton(button).performClick();
        JSONObject r = answer("PayCallBack");
        // Whichever button closes the reminder, Unity gets -1005 with the game order, and the
        // server keeps no order for it.
        assertEquals("-1005", r.getString("code"));
        assertEquals("g1", r.getString("gameOrder"));
        assertNull(PlatformServer.order("g1"));
    }

    @Test
    public void payCreatesAnUnpaidOrderAtTheServer() throws Exception {
        login("amy", 30);
        answer("LoginCallBack");
        activity.Pay("{\"gameOrder\":1001,\"amount\":60,\"productId\":\"gem\"}");
        JSONObject r = answer("PayCallBack");
        // A created but unpaid order answers -1006 with the server's orderId. The numeric
        // gameOrder and amount are stored as strings.
        assertEquals("-1006", r.getString("code"));
        assertEquals("1001", r.getString("gameOrder"));
        Map<String, Object> o = PlatformServer.order("1001");
        assertEquals(r.getString("orderId"), o.get("orderId"));
        assertEquals("60", o.get("amount"));
        assertEquals("gem", o.get("productId"));
        assertEquals("amy", o.get("account"));
        assertEquals("unpaid", o.get("payStatus"));
    }

    @Test
    public void payOrderStatusComesFromTheServer() throws Exception {
        login("amy", 30);
        answer("LoginCallBack");
        activity.Pay(ORDER);
        String orderId = answer("PayCallBack").getString("orderId");
        // The status is looked up by the game's own order number, not by the server's orderId.
        activity.GetPayOrderStatus("g1", "St");
        assertEquals("unpaid", answer("St").getString("payStatus"));
        PlatformServer.markPaid(orderId);
        activity.GetPayOrderStatus("g1", "St");
        JSONObject r = answer("St");
        assertEquals("paid", r.getString("payStatus"));
        assertEquals("g1", r.getString("gameOrder"));
    }

    @Test
    public void badJsonNoLoginAndUnknownOrderAnswerCodes() throws Exception {
        // Empty text, broken JSON and a JSON array are each refused with -1001 before any login
        // check.
        for (String bad : new String[]{"", "{oops", "[1]"}) {
            activity.Pay(bad);
            assertEquals("-1001", answer("PayCallBack").getString("code"));
        }
        activity.Pay(ORDER);
        JSONObject r = answer("PayCallBack");
        // A valid order with no user logged in answers -1002, and an unknown game order answers
        // 10010 to the status query.
        assertEquals("-1002", r.getString("code"));
        assertEquals("g1", r.getString("gameOrder"));
        activity.GetPayOrderStatus("nope", "St");
        assertEquals("10010", answer("St").getString("code"));
    }

    @Test
    public void guestIsRemindedToUpgrade() throws Exception {
        activity.Login();
        waitFor(() -> dialog() != null && view("lt_tv_guest_login") != null);
        click("lt_tv_guest_login");
        waitFor(() -> PritatixUserManager.getInstance().isUserLogin());
        click("lt_iv_dialog_back");
        assertEquals("0", answer("LoginCallBack").getString("code"));
        // The expected reminder is the SDK's string resource, looked up by name so the text does
        // not need to be repeated here.
        refused(activity.getString(activity.getResources().getIdentifier(
                "lt_fast_login_pay_toast_msg", "string", activity.getPackageName())), AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void userWithoutRealNameIsRemindedToVerify() throws Exception {
        login("bob", 0);
        // Without real name, login is followed by a reminder dialog. Closing it still answers code
        // 0.
        waitFor(() -> dialog() != null && dialog().isShowing() && view("lt_iv_dialog_back") != null);
        click("lt_iv_dialog_back");
        assertEquals("0", answer("LoginCallBack").getString("code"));
        refused(activity.getString(activity.getResources().getIdentifier(
                "lt_realname_auth_toast_msg1", "string", activity.getPackageName())), AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void minorOverTheLimitHearsTheServersMessage() throws Exception {
        // a Friday 20:30, when a minor may play
        PlatformServer.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 18, 20, 30)
                .atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        // idNumber(15) makes the user a minor. The fixed server clock makes the play-time check
        // pass, so the refusal comes from the amount limit.
        login("kid", 15);
        answer("LoginCallBack");
        refused("不能超过50元", AlertDialog.BUTTON_POSITIVE);
    }
}
