/*
 * A plug that reads an appId and a qqKey from the SDK's "waketool" config in init, then handles
 * each start request by parsing its JSON string into a map and routing on the "type" entry. The
 * request is sent to one of three actions: opening the game's update page or its review page
 * through TapGameUtil, or launching an intent built from a qqKey. Results go to the caller through
 * handCallBack as a JSON object with "code" and "msg"; "1" means the action was launched and
 * negative codes mark where it stopped. Request values take precedence over configured ones, and
 * an appId taken from a request stays in the field for later calls. init must run first for the
 * config fallbacks to be set.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.view.CustomAlertDialog;
import com.tds.common.utils.TapGameUtil;

import java.util.HashMap;
import java.util.Map;

public class WakeTool extends ToolPlug {

    public static final String TAP_DOWNLOAD_URL = "";
    /**
     * Set from config in init and overwritten by any non-blank request appId in tapWake or
     * tapComment, so a later request without an appId reuses the most recent one.
     */
    private String mAppId;
    /**
     * Filled only from config; joinQQGroup reads it as a fallback but never writes it.
     */
    private String mQQKey;

    @Override
    public void init(Context context) {
        super.init(context);
        //获取配置
        try {
            // If the config lookup returns null, the next line throws and is caught here, leaving
            // both fields null.
            Map<String, Object> mapTap = SdkConfigManager.getInstance().getPlugConfig("waketool");
            // String.valueOf turns a missing entry into the text "null" rather than a null
            // reference.
            mAppId = String.valueOf(mapTap.get("appId"));
            mQQKey = String.valueOf(mapTap.get("qqKey"));
            BaseUtil.logDebugMsg(ConstantUtil.TAG,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start(Context context, Callable<Object> callable, String str) {
        super.start(context, callable, str);
        try {
            // Parsed as a raw Map, so a non-string JSON value only fails at the String assignment
            // below; that ClassCastException lands in the catch and reports "-3".
            Map<String, String> map = JsonUtil.getInstance().fromJson(str, Map.class);
            if(map == null){
                handCallBack("-1","", callable);
                return ;
            }
            // A missing "type" gives null, which matches no branch and falls through to "-2".
            String type = map.get("type");
            if("".equals(type)){
                tapWake(context, callable, map);
            }else if("tapComment".equals(type)){
                tapComment(context, callable, map);
            }else if("joinQQGroup".equals(type)){
                joinQQGroup(context, callable, map);
            }else{
                handCallBack("-2","传入的type暂不支持", callable);
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "WakeTool 传入的type暂不支持");
            }
        }catch (Exception e){
            e.printStackTrace();
            handCallBack("-3","调用WakeTool出现异常", callable);
        }
    }

    /**
     * Shows a non-cancelable prompt when the store app is missing. Both buttons dismiss it and
     * report "-5", so the caller cannot tell accept from decline by the code. A context that is
     * not an Activity fails the cast, and the catch then sends no callback.
     */
    private void downloadTap(final Context context, final Callable<Object> callable){
        try {
            final CustomAlertDialog builder = new CustomAlertDialog((Activity) context);
            builder.setTitle("");
            builder.setCancelable(false);
            builder.setMessage("");
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    builder.dismiss();
                    handCallBack("-5", "", callable);
                }
            });
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    builder.dismiss();
                    // The callback is sent before the browser intent starts, so a launch failure
                    // below is only printed, not reported.
                    handCallBack("-5", "", callable);
                    try{
                        // The download address is the decrypted constant with the current mAppId
                        // appended as the app_id query parameter.
                        Uri uri = Uri.parse(AesUtil.decrypt(TAP_DOWNLOAD_URL)+"?app_id="+mAppId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            builder.create().show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order: resolve the appId, report "-4" if none, show the download
     * prompt if the store app is absent, then ask TapGameUtil to open the update page. A false
     * return gives "-6".
     */
    private void tapWake(final Context context, final Callable<Object> callable, Map<String, String> map) {
        try {
            String appId = map.get("");
            if(!PreCheck.isAnyBlankOrNull(appId)){
                mAppId = appId;
            }
            if(PreCheck.isAnyBlankOrNull(mAppId)){
                handCallBack("-4", "", callable);
                return ;
            }
            if(!TapGameUtil.isTapTapInstalled(context)){
                // No code is sent here; the prompt's buttons send the callback later.
                downloadTap(context, callable);
                return ;
            }
            boolean opened = TapGameUtil.updateGameInTapTap((Activity) context, mAppId);
            if(!opened){
                handCallBack("-6", "", callable);
                return ;
            }
            handCallBack("1", "", callable);
        }catch (Exception e){
            e.printStackTrace();
            handCallBack("-7", "", callable);
        }
    }

    /**
     * Same sequence and codes as tapWake, but opens the review page instead of the update page.
     */
    private void tapComment(final Context context, final Callable<Object> callable, Map<String, String> map) {
        try {
            String appId = map.get("");
            if(!PreCheck.isAnyBlankOrNull(appId)){
                mAppId = appId;
            }
            if(PreCheck.isAnyBlankOrNull(mAppId)){
                handCallBack("-4", "", callable);
                return ;
            }
            if(!TapGameUtil.isTapTapInstalled(context)){
                downloadTap(context, callable);
                return ;
            }
            boolean opened = TapGameUtil.openReviewInTapTap((Activity) context, mAppId);
            if(!opened){
                handCallBack("-6", "", callable);
                return ;
            }
            handCallBack("1", "", callable);
        }catch (Exception e){
            e.printStackTrace();
            handCallBack("-7", "", callable);
        }
    }

    /**
     * The request's qqKey wins and the configured one is only a fallback. Unlike appId, the value
     * from the request is not stored.
     */
    private void joinQQGroup(final Context context, final Callable<Object> callable, Map<String, String> map) {
        try {
            String qqKey = map.get("qqKey");
            if(PreCheck.isAnyBlankOrNull(qqKey)){
                qqKey = mQQKey;
            }
            if(PreCheck.isAnyBlankOrNull(qqKey)){
                handCallBack("-4", "", callable);
                return ;
            }
            // The intent carries only data and no action. If no activity can handle it,
            // startActivity throws and the catch reports "-7".
            Intent intent = new Intent();
            intent.setData(Uri.parse("" + qqKey));
            context.startActivity(intent);
            handCallBack("1", "", callable);
        }catch (Exception e){
            e.printStackTrace();
            handCallBack("-7", "", callable);
        }
    }


    /**
     * Wraps a code and message into a map, serializes it with JsonUtil and passes the string to
     * the callback. A null callback means no result is sent. Exceptions thrown by the callback are
     * printed and swallowed.
     */
    private void handCallBack(String code, String msg,
                              Callable callback){
        if (callback == null){
            return;
        }
        try {
            Map<String, String> mapBack = new HashMap<String, String>();
            mapBack.put("code", code);
            mapBack.put("msg", msg);

            callback.call(JsonUtil.getInstance().toJson(mapBack));

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
