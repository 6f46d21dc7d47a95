/*
 * Connects a Unity game to the SDK. The game calls the public methods, and each one wraps its SDK
 * call in runOnUiThread so the call reaches the SDK singleton on the Android UI thread. Results go
 * back to the game through UnitySendMessage, addressed to the "PritatixSdk" object under either a
 * fixed method name or one the caller supplies. Login, pay, account and report calls all share one
 * IPritaTixCallback field instead. initSDK is called in onCreate right after the Unity player
 * activity is set up, and every lifecycle override passes its event on to the SDK after calling
 * super.
 */
package com.pritatix.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.util.PhoneUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

/**
 * Extending UnityPlayerActivity makes this the activity that hosts the Unity player, so it
 * receives the lifecycle events that it forwards to the SDK.
 */
public class AppActivity extends UnityPlayerActivity{

    /**
     * Holds this activity and is used only as the context argument to initSDK.
     */
    private Activity activity;


    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;
        // Hands the SDK the shared callback field along with a separate Callable that only reports
        // that initialization finished.
        PritatixSDK.initSDK(activity, callback, new Callable<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                // Goes to the Unity GameObject named "PritatixSdk", which must exist in the scene.
                // "success" is sent whatever Boolean the SDK passes.
                UnityPlayer.UnitySendMessage("PritatixSdk", "InitCallBack","success");
            }
        });
    }

    /**
     * Field initializers run during construction, before onCreate, so this is already non-null
     * when onCreate passes it to initSDK and when any bridge method passes it on.
     */
    private IPritaTixCallback callback = new PritatixCallback();
    /**
     * Only the token is passed and no callback is supplied, so no result from this call is routed
     * back to the game from here.
     */
    public void CloudLogin(final String token) {
        // runOnUiThread runs the Runnable at once if the caller is already on the UI thread and
        // otherwise posts it. The method therefore returns before the SDK call has run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().cloudLogin(token);
            }
        });
    }
    /**
     * The login outcome goes to the shared callback field, not to a Unity message sent from this
     * class; QQLogin, WxLogin and PritatixLogin work the same way.
     */
    public void Login() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().login(callback);
            }
        });
    }
    public void QQLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().qqLogin(callback);
            }
        });
    }
    public void WxLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().wxLogin(callback);
            }
        });
    }
    /**
     * The order data string is passed through as is; any parsing or checking of it is left to the
     * SDK.
     */
    public void Pay(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().pay(data, callback);
            }
        });
    }
    public void AccountCenter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().accountCenter(callback);
            }
        });
    }
    public void SwitchAccount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().switchAccount(callback);
            }
        });
    }
    public void Logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().logout(callback);
            }
        });
    }
    /**
     * Role level, name and zone arrive as strings and are passed in that order, followed by the
     * shared callback.
     */
    public void Helper(final String roleLevel, final String roleName, final String zone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().helper(roleLevel, roleName, zone, callback);
            }
        });
    }
    public void Activate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().activate(callback);
            }
        });

    }
    /**
     * Passes no callback, so the game gets no result from this page.
     */
    public void ShowHelpPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showHelpPage();
            }
        });
    }
    public void Quit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().quit(callback);
            }
        });
    }
    /**
     * Runs on the caller's thread and returns at once, unlike the posted methods. Four keys are
     * answered locally and every other key, including null, goes to the SDK. For example, "osVer"
     * returns Build.VERSION.RELEASE, while "channel" falls through to getPropertiesValue.
     */
    public String GetProperties(String key) {
        if ("terminInfo".equals(key)) {
            return Build.MODEL;
        }
        else if ("osVer".equals(key)) {
            return Build.VERSION.RELEASE;
        }
        else if ("imei".equals(key)) {
            return PhoneUtil.getImei(this);
        }
        else if ("mac".equals(key)) {
            return PhoneUtil.getMac(this);
        }
        return PritatixSDK.getInstance().getPropertiesValue(key);
    }
    public void LevelUpReport(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().levelUpReport(data, callback);
            }
        });
    }
    public void LoginReport(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().loginReport(data, callback);
            }
        });
    }
    public void CreateRoleReport(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().createRoleReport(data, callback);
            }
        });
    }
    /**
     * Passes a null Callable, so no event result ever reaches the game; the four-argument overload
     * is the one that reports back.
     */
    @Deprecated
    public void EventReport(final String plugName, final String eventKey, final String eventValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().eventReport(plugName, eventKey, eventValue,null);
            }
        });
    }
    /**
     * The String parameter callback shadows the shared field. Inside the anonymous Callable,
     * callback is therefore the Unity method name, not the IPritaTixCallback, and the same holds
     * in every method below that takes a callback string.
     */
    public void EventReport(final String plugName, final String eventKey, final String eventValue, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().eventReport(plugName, eventKey, eventValue, new Callable<Object>() {
                    @Override
                    public void call(Object o) {
                        // A null or empty method name means the result is dropped. String.valueOf
                        // turns a null result into the text "null".
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, String.valueOf(o));
                        }
                    }
                });
            }
        });

    }
    /**
     * Always answers on the fixed Unity method "AdCallBack", whatever the plugin; the
     * three-argument overload lets the caller choose.
     */
    @Deprecated
    public void ShowAd(final String plugName, final String param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start takes the Callable before param, so the argument order differs from this
                // method's own parameters.
                PritatixSDK.getInstance().start(plugName, new Callable<Object>() {
                    @Override
                    public void call(Object o) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "AdCallBack", String.valueOf(o));
                    }
                }, param);
            }
        });
    }
    public void ShowAd(final String plugName, final String param, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().start(plugName, new Callable<Object>() {
                    @Override
                    public void call(Object o) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, String.valueOf(o));
                        }
                    }
                }, param);
            }
        });
    }
    public void ShowWebView(final String param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showWebView(param);
            }
        });
    }
    protected void onPause() {
        super.onPause();
        PritatixSDK.getInstance().onPause();
    }

    protected void onResume() {
        super.onResume();
        PritatixSDK.getInstance().onResume();
    }

    protected void onRestart() {
        super.onRestart();
        PritatixSDK.getInstance().onRestart();
    }

    protected void onDestroy() {
        super.onDestroy();
        PritatixSDK.getInstance().onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PritatixSDK.getInstance().onNewIntent(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        PritatixSDK.getInstance().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * After the SDK is told about the start, focus is reported as gained on every start, without
     * waiting for the system's own focus event.
     */
    protected void onStart() {
        super.onStart();
        PritatixSDK.getInstance().onStart();
        this.onWindowFocusChanged(true);
    }

    protected void onStop() {
        super.onStop();
        PritatixSDK.getInstance().onStop();
    }

    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        PritatixSDK.getInstance().onConfigurationChanged(config);
    }

    /**
     * Permission results reach the SDK only through this forward, so SDK permission requests made
     * from this activity depend on it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PritatixSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * The SDK's String result is sent unchanged, with no String.valueOf conversion as in the
     * Object-typed callbacks above.
     */
    public void Share(final String manner, final String params, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().share(manner, params, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, s);
                        }
                    }
                });
            }
        });
    }

    public void Invite(final String manner, final String params, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().invite(manner, params, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, s);
                        }
                    }
                });
            }
        });
    }
    /**
     * The Integer state is converted with String.valueOf, so state 1 reaches the game as "1" and a
     * null state as "null".
     */
    public void Connect(final String channelName, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().connect(channelName, new Callable<Integer>() {
                    @Override
                    public void call(Integer state) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, String.valueOf(state));
                        }
                    }
                });
            }
        });

    }
    public void Disconnect(final String channelName, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().disconnect(channelName, new Callable<Integer>() {
                    @Override
                    public void call(Integer status) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, String.valueOf(status));
                        }
                    }
                });
            }
        });

    }
    public void PritatixLogin(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().pritatixLogin(callback);
            }
        });
    }
    /**
     * Fire-and-forget: neither this method nor the three score and achievement methods after it
     * return anything to the game.
     */
    public void ShowLeaderboards(final String manner){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showLeaderboards(manner);
            }
        });
    }
    /**
     * The score is a long, so values beyond the int range pass through without truncation.
     */
    public void SubmitScore(final String manner, final String id, final long score){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().submitScore(manner, id, score);
            }
        });
    }
    public void UnlockAchievement(final String manner, final String achievement, final int step){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().unlockAchievement(manner, achievement, step);
            }
        });
    }
    public void ShowAchievements(final String manner) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showAchievements(manner);
            }
        });
    }
    /**
     * A generic request whose params string and String reply both pass through untouched.
     */
    public void Request(final String manner, final String params, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().request(manner, params, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, s);
                        }
                    }
                });
            }
        });
    }
    public void GetChannelExtInfo(final String channelName, final String params, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().getChannelExtInfo(channelName, params, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, s);
                        }
                    }
                });
            }
        });
    }
    public void GetPayOrderStatus(final String gameOrder, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().getPayOrderStatus(gameOrder, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, s);
                        }
                    }
                });
            }
        });
    }
    public void ShowBindAccountPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showBindAccountPage();
            }
        });
    }
    /**
     * Like GetProperties, it runs synchronously on the caller's thread and returns the SDK's
     * string directly.
     */
    public String GetDeviceInfo(String params) {

        return PritatixSDK.getInstance().getDeviceInfo(params);
    }
    public String GetDeviceInfo() {
        return PritatixSDK.getInstance().getDeviceInfo();
    }
    /**
     * Uses a raw Callable, so the result can be of any type and is always converted with
     * String.valueOf before it is sent.
     */
    public void Start(final String plugName, final String param, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().start(plugName, new Callable() {
                    @Override
                    public void call(Object result) {
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, String.valueOf(result));
                        }
                    }
                }, param);
            }
        });
    }
    /**
     * Runs the SDK's "ShowPermissionTip" plugin and flattens its map into one string of the form
     * agreed@denied. For example, AGREE {"CAMERA","STORAGE"} with DISAGREE {"LOCATION"} gives
     * "CAMERA,STORAGE@LOCATION". When the map is non-empty, both the AGREE and DISAGREE arrays are
     * expected to be present.
     */
    public void ShowPermissionTip(final String param, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().start("ShowPermissionTip", new Callable<Map<String, String[]>>() {
                    @Override
                    public void call(Map<String, String[]> result) {
                        // Starts empty, so a null or empty map sends "" to the game.
                        String msg = "";
                        if (result != null && result.size() > 0) {
                            String[] agreepers = result.get("AGREE");
                            // A comma follows every element except the last one, so no trailing
                            // separator is left.
                            for (int i = 0; i < agreepers.length; i++) {
                                if (i == agreepers.length - 1) {
                                    msg += agreepers[i];
                                } else {
                                    msg += agreepers[i] + ",";
                                }

                            }
                            // Added exactly once whenever the map is non-empty, even if both lists
                            // are empty, in which case the message is just "@".
                            msg += "@";
                            String[] disagreepers = result.get("DISAGREE");
                            // Denied names are joined with commas like the agreed ones.
                            for (int i = 0; i < disagreepers.length; i++) {
                                msg += i == 0 ? disagreepers[i] : "," + disagreepers[i];
                            }
                        }
                        // The message is sent even when it is empty, provided a method name was
                        // given.
                        if (!TextUtils.isEmpty(callback)) {
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, msg);
                        }
                    }
                }, param);
            }
        });
    }
    /**
     * Not posted to the UI thread. finish() only requests that the activity close, and the process
     * is killed straight afterwards, so later lifecycle steps such as the onDestroy forward may
     * not run. System.exit(0) is the fallback if either call throws.
     */
    public void QuitGame() {
        // 退出游戏代码
        try{
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }catch(Exception e){
            System.exit(0);
        }
    }
    
    /**
     * Registers through the static setGlobalNotificationListener rather than getInstance(), and
     * the Callable stays attached for notifications that arrive later.
     */
    public void SetGlobalNotificationListener(final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.setGlobalNotificationListener(new Callable<Object>() {
                    @Override
                    public void call(Object result) {
                        if (!TextUtils.isEmpty(callback)) {
                            String str = null;
                            try {
                                // A Map result is serialized to JSON so the game can parse it,
                                // with a map holding type=kick becoming {"type":"kick"}. Any other
                                // result uses String.valueOf, so the Integer 3 becomes "3".
                                if (result instanceof Map) {
                                    Gson gson = new Gson();
                                    str = gson.toJson(result);
                                } else {
                                    str = String.valueOf(result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage("PritatixSdk", callback, str);
                        }
                    }
                });
            }
        });
    }

}
