/*
 * Wraps the GMMediationAdSdk mediation SDK as a ToolPlug that loads a rewarded video or an
 * interstitial on request, shows it as soon as it loads, and reports each step. init reads a debug
 * flag and fetches the app id and slot ids, then initializes the SDK. start parses the game's JSON
 * args, stores the user, place and callback, and picks the reward or interstitial path. Each path
 * waits for the SDK config if it is not loaded yet, then builds a slot and loads the ad, and shows
 * it from the load callback. Each SDK event sends a report log through AdConfigUtil and, in most
 * cases, posts its status code to mHandler, which turns it into JSON for the stored Callable.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.GMAdConfig;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMPangleOption;
import com.bytedance.msdk.api.v2.GMPrivacyConfig;
import com.bytedance.msdk.api.v2.GMSettingConfigCallback;
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAd;
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAdListener;
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAdLoadCallback;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitial;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;
import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.constant.AdStatusEnum;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AdConfigUtil;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

public class OfficialAd extends ToolPlug {

    /**
     * Used for the app name, the orientation and the report logs; every ad load casts it to
     * Activity, so it must be an Activity by then. start replaces it only when it is passed a
     * non-null ctx.
     */
    private Context mCtx;
    /**
     * Orientation code for the reward slot: 1 is portrait and 2 is landscape. It stays 2 until
     * initAdUnitId runs and keeps its last value for any other orientation.
     */
    private int mOrientation = 2;
    /**
     * Latest ad instance of each kind; each load creates a new one, and close destroys whichever
     * exists.
     */
    private GMRewardAd mTTRewardAd;
    private GMInterstitialAd mInterstitialAd;
    /**
     * Slot ids set by pluginInit from the fetched config; they are null until that config
     * succeeds.
     */
    private String mAdPosId; //激励视频
    private String mInterstitialPosId; //插屏

    /**
     * Set by start to a String; before any start it is null, which makeReportLogData treats as
     * blank.
     */
    private String mUserId; //用户id
    private Object mPlace; //广告位
    /**
     * Receives every status as JSON; start only overwrites it with a non-null callback, so an
     * earlier one stays in use.
     */
    private Callable<Object> callable;

    /**
     * Becomes true only when the plug config's debug value is "1", and is passed to the SDK
     * config.
     */
    private boolean mIsDebug = false;

    //把广告状态转成json回调给游戏，奖励消息附带上报数据
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Map<String, Object> result = new HashMap<>();
            // Every message becomes at least {"code":"<status value>"}; only COMPLETE messages can
            // also carry data.
            result.put("code", String.valueOf(msg.what));
            if (msg.what == AdStatusEnum.COMPLETE.getValue()) {
                Bundle data = msg.getData();
                // reportData is the JSON string the reward and interstitial-close listeners put in
                // the Bundle; when it is blank or missing the result has no data. Gson reads it
                // back into a Map, so a number such as media 0 comes back as 0.0.
                if (data != null && !PreCheck.isAnyBlank(data.getString("reportData"))) {
                    Map reportData = new Gson().fromJson(data.getString("reportData"), Map.class);
                    if (reportData != null) {
                        result.put("data", reportData);
                    }
                }
            }
            // With no callback stored yet, the status goes nowhere.
            if (callable != null) {
                callable.call(new Gson().toJson(result));
            }
        }
    };

    @Override
    public void init(Context ctx) {
        super.init(ctx);
        mCtx = ctx;
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "Msdk 开始初始化");
        try {
            Map<String, Object> msdkConfig = SdkConfigManager.getInstance().getPlugConfig("msdkad");  //msdk
            if (msdkConfig != null && msdkConfig.size() > 0) { //是否在配置表中
                // A missing key gives String.valueOf(null), which is "null", so debug stays false
                // unless the value is exactly "1".
                if (String.valueOf(msdkConfig.get("debug")).equals("1"))  //debug模式
                    mIsDebug = true;
            }
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "Msdk debug模式：" + mIsDebug);
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "msdk 获取debug配置失败");
            e.printStackTrace();
        }
        try {
            // The SDK is initialized only from success; on fail nothing is initialized and only an
            // ERROR report goes out.
            AdConfigUtil.getInstance().getConfigInfo(ctx, new AdConfigUtil.AdconfigCallback() {
                @Override
                public void success(Map<String, Object> adConfigMap) {
                    // Expects the "m" entry to be a map holding appid, reward and interstitial; a
                    // missing or empty entry goes to fail().
                    Map<String, Object> msdkinfo = (Map<String, Object>) adConfigMap.get("m");
                    if (msdkinfo == null || msdkinfo.size() <= 0) {
                        fail();
                    } else {
                        // Orientation is read from the Context once, here, before the SDK starts;
                        // start never reads it again.
                        initAdUnitId();
                        pluginInit((String) msdkinfo.get("appid"), (String) msdkinfo.get("reward"), (String) msdkinfo.get("interstitial"));
                    }
                }

                @Override
                public void fail() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "获取Msdk配置信息失败");
                    reportAd(AdStatusEnum.ERROR, mAdPosId, "Msdk" ,"获取Msdk配置信息失败");
                }
            });
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "msdk 插件初始化失败");
            e.printStackTrace();
        }
    }

    /**
     * Builds the SDK config from the app id, the app label and the debug flag. Ad network test
     * mode is off, and the privacy config refuses location.
     */
    private GMAdConfig buildConfig(String appId) {
        return new GMAdConfig.Builder()
                .setAppId(appId)
                .setAppName(ApkUtil.getAppName(mCtx))
                .setOpenAdnTest(false)
                .setPangleOption(new GMPangleOption.Builder()
                        .setIsPaid(false)
                        .setTitleBarTheme(1)
                        .setAllowShowNotify(true)
                        .setAllowShowPageWhenScreenLock(true)
                        .setDirectDownloadNetworkType(4, 3)
                        .setIsUseTextureView(true)
                        .setNeedClearTaskReset()
                        .build())
                .setDebug(mIsDebug)
                .setPrivacyConfig(new GMPrivacyConfig() {
                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }
                })
                .build();
    }

    /**
     * Stores the slot ids before initializing because both load paths read them later.
     */
    private void pluginInit(String appId, String rewardPosId, String interstitialPosId) {
        mAdPosId = rewardPosId;
        mInterstitialPosId = interstitialPosId;
        GMAdConfig config = buildConfig(appId);
        GMMediationAdSdk.initialize(mCtx, config);
    }

    /**
     * 设置广告的参数
     */
    private void initAdUnitId() {
        //判断当前的手机方向 是横屏还是竖屏
        int mainOrientation = mCtx.getResources().getConfiguration().orientation;
        if (mainOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mOrientation = 1;
        } else if (mainOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientation = 2;
        }
    }

    @Override
    public void start(Context ctx, Callable<Object> callback, String args) {
        String type = "";
        try {
            // If adType in the parsed map is not a String, the cast throws and the catch reports
            // an ERROR.
            Map map = JsonUtil.getInstance().fromJson(args, Map.class);
            if (map != null && map.size() > 0) {
                type = (String) map.get("adType"); //广告类型 1 激励视频 2 插屏
            } else {
                // Empty args default to the reward ad. A non-empty map without adType leaves type
                // null, so neither ad loads, and finally still reports a reward START.
                type = "1";
            }
            Object userid = map != null ? map.get("userId") : null; //用户id
            Object place = map != null ? map.get("place") : null; //广告位
            userid = userid == null ? "" : userid;
            place = place == null ? "" : place;
            // A numeric userId parsed as a Double is turned into its long form, so 123456.0
            // becomes "123456". Any other value is turned into a String, and a missing one becomes
            // "".
            mUserId = userid instanceof Double ? String.valueOf(((Double) userid).longValue()) : String.valueOf(userid);
            mPlace = place;
            if (ctx != null)
                mCtx = ctx;
            if (callback != null)
                callable = callback;
            //加载激励广告
            if ("1" .equals(type)) {
                loadRewardAdWithCallback();
            } else if ("2".equals(type)) {  //加载插屏广告
                loadInteractionAdWithCallback();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error report names the slot that matches the type, and the game is sent ERROR in
            // either case.
            if ("2".equals(type)) {
                reportAd(AdStatusEnum.ERROR, mInterstitialPosId, "插屏", e.getMessage());
            } else {
                reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频", e.getMessage());
            }
            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
        } finally {
            // finally runs after the load call returns. When the config was already loaded, START
            // is reported after LOAD; when the catch ran, it is reported after ERROR.
            if ("2".equals(type)) {
                reportAd(AdStatusEnum.START, mInterstitialPosId, "插屏广告");
            } else {
                reportAd(AdStatusEnum.START, mAdPosId, "激励视频");
            }
        }
    }

    /**
     * 激励广告加载（带回调）
     */
    private void loadRewardAdWithCallback() {
        // When the SDK config is not ready, loading waits for mSettingConfigCallback, which calls
        // loadAd once the config arrives.
        if (GMMediationAdSdk.configLoadSuccess()) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "load ad 当前config配置存在，直接加载广告");
            loadAd();
        } else {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "load ad 当前config配置不存在，正在请求config配置....");
            GMMediationAdSdk.registerConfigCallback(mSettingConfigCallback);
        }
    }

    //加载配置回调
    private GMSettingConfigCallback mSettingConfigCallback = new GMSettingConfigCallback() {
        @Override
        public void configLoad() {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "load ad 在config 回调中加载广告");
            loadAd();
        }
    };

    /**
     * Needs mCtx to be an Activity and mAdPosId set by pluginInit. The slot is muted at volume 0,
     * names a reward of 3 "金币", and carries the current user id and orientation.
     */
    private void loadAd() {
        mTTRewardAd = new GMRewardAd((Activity) mCtx, mAdPosId);
        GMAdSlotRewardVideo adSlot = new GMAdSlotRewardVideo.Builder()
                .setMuted(true)
                .setVolume(0f)
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                .setRewardName("金币")
                .setRewardAmount(3)
                .setUserID(mUserId)
                .setOrientation(mOrientation)
                .setCustomData(new HashMap<>())
                .build();
        //load ad
       reportAd(AdStatusEnum.LOAD, mAdPosId, "激励视频");
        // LOAD is reported before the load call, so it comes before every report made by the load
        // callbacks.
        mTTRewardAd.loadAd(adSlot, mRewardLoadListener);
    }

    private GMRewardedAdLoadCallback mRewardLoadListener = new GMRewardedAdLoadCallback() {
        @Override
        public void onRewardVideoLoadFail(AdError adError) {
            reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频", String.format("msdk广告出错 code=%s  msg=%s", adError.code, adError.message));
            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
        }

        @Override
        public void onRewardVideoAdLoad() {
            // The ad is shown as soon as it loads, and the game gets LOADSUCCESS after
            // showRewardAd is called. In the not-ready branch only the report is made and no
            // message reaches the game.
            if (mTTRewardAd != null && mTTRewardAd.isReady()) {
                mTTRewardAd.setRewardAdListener(mTTRewardedAdListener);
                mTTRewardAd.showRewardAd((Activity) mCtx);
                mTTRewardAd.getCacheList();
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "激励广告信息load：" + mTTRewardAd.getShowEcpm().getAdNetworkPlatformName());
                reportAd(AdStatusEnum.LOADSUCCESS, mAdPosId, "激励视频");
                mHandler.sendEmptyMessage(AdStatusEnum.LOADSUCCESS.getValue());

            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "激励视频未准备完成");
                reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频", "广告出错,激励视频未准备完成");
            }
        }

        @Override
        public void onRewardVideoCached() {
            // No ad shown yet: onRewardVideoAdLoad may already have shown this one.
            if (mTTRewardAd != null && mTTRewardAd.isReady() && mTTRewardAd.getShowEcpm() == null) {
                mTTRewardAd.setRewardAdListener(mTTRewardedAdListener);
                mTTRewardAd.showRewardAd((Activity) mCtx);
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "激励广告信息cache：" + mTTRewardAd.getShowEcpm().getAdNetworkPlatformName());
            }
        }
    };
    private GMRewardedAdListener mTTRewardedAdListener = new GMRewardedAdListener() {
        @Override
        public void onRewardedAdShow() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "显示广告");
            reportAd(AdStatusEnum.SHOW, mAdPosId, "激励视频");
            mHandler.sendEmptyMessage(AdStatusEnum.SHOW.getValue());
        }

        @Override
        public void onRewardedAdShowFail(AdError error) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "显示广告失败");
            reportAd(AdStatusEnum.SHOWFAIL, mAdPosId, "激励视频");
            mHandler.sendEmptyMessage(AdStatusEnum.SHOWFAIL.getValue());
        }

        @Override
        public void onRewardClick() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "点击广告");
            reportAd(AdStatusEnum.CLICK, mAdPosId, "激励视频");
            mHandler.sendEmptyMessage(AdStatusEnum.CLICK.getValue());
        }


        @Override
        public void onRewardedAdClosed() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "关闭广告");
            reportAd(AdStatusEnum.CLOSE, mAdPosId, "激励视频");
            mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
        }

        // This COMPLETE carries no data. The one sent from onRewardVerify carries the reward log,
        // so the game can tell the two apart by the data key.
        @Override
        public void onVideoComplete() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "广告播放完成");
            reportAd(AdStatusEnum.COMPLETE, mAdPosId, "激励视频");
            mHandler.sendEmptyMessage(AdStatusEnum.COMPLETE.getValue());
        }

        @Override
        public void onVideoError() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "广告出错");
            reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频", "广告出错,没有错误信息");
            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
        }

        @Override
        public void onRewardVerify(RewardItem rewardItem) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "发放奖励");
            //先报第三方的complete log
            reportAd(AdStatusEnum.SDKREWARD, mAdPosId, "激励视频");
            //再报game奖励log
            Message msg = mHandler.obtainMessage(AdStatusEnum.COMPLETE.getValue());
            Map<String, Object> reportData = makeReportLogData(AdStatusEnum.GAMEREWARD, mAdPosId, 0, "激励视频", "");
            Bundle data = new Bundle();
            data.putString("reportData", new Gson().toJson(reportData));
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        // A skipped video is reported and sent to the game exactly like a close.
        @Override
        public void onSkippedVideo() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "关闭广告");
            reportAd(AdStatusEnum.CLOSE, mAdPosId, "激励视频");
            mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
        }
    };

    /**
     * 插屏广告加载（带回调）
     */
    private void loadInteractionAdWithCallback() {
        // Same waiting step as the reward path, but with its own callback so that close can
        // unregister each one.
        if (GMMediationAdSdk.configLoadSuccess()) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "load ad 当前config配置存在，直接加载广告");
            loadInteractionAd();
        } else {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "load ad 当前config配置不存在，正在请求config配置....");
            GMMediationAdSdk.registerConfigCallback(mInteractionAdSettingConfigCallback);
        }
    }

    private GMSettingConfigCallback mInteractionAdSettingConfigCallback = new GMSettingConfigCallback() {
        @Override
        public void configLoad() {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "load ad 在config 回调中加载广告");
            loadInteractionAd();
        }
    };

    /**
     * Needs mCtx to be an Activity and mInterstitialPosId set; the slot asks for 600x600 images.
     */
    private void loadInteractionAd() {
        mInterstitialAd = new GMInterstitialAd((Activity) mCtx, mInterstitialPosId);

        GMAdSlotInterstitial adSlot = new GMAdSlotInterstitial.Builder()
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
                .setImageAdSize(600, 600)
                .build();
        //load ad
        reportAd(AdStatusEnum.LOAD, mInterstitialPosId, "插屏广告");
        mInterstitialAd.loadAd(adSlot, mInterstitialLoadListener);

    }

    private GMInterstitialAdLoadCallback mInterstitialLoadListener = new GMInterstitialAdLoadCallback() {
        @Override
        public void onInterstitialLoadFail(AdError adError) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, String.format("msdk插屏广告出错 code=%s  msg=%s", adError.code, adError.message));
            reportAd(AdStatusEnum.ERROR, mInterstitialPosId, "插屏广告", String.format("msdk插屏广告出错 code=%s  msg=%s", adError.code, adError.message));
            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
        }

        @Override
        public void onInterstitialLoad() {
            // Shown as soon as it loads, as with the reward ad; the not-ready branch only reports
            // and sends the game nothing.
            if (mInterstitialAd != null && mInterstitialAd.isReady()) {
                mInterstitialAd.setAdInterstitialListener(mInterstitialListener);
                mInterstitialAd.showAd((Activity) mCtx);
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "插屏广告信息：" + mInterstitialAd.getShowEcpm().getAdNetworkPlatformName());
                reportAd(AdStatusEnum.LOADSUCCESS, mInterstitialPosId, "插屏广告");
                mHandler.sendEmptyMessage(AdStatusEnum.LOADSUCCESS.getValue());
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "插屏广告未准备完成");
                reportAd(AdStatusEnum.ERROR, mInterstitialPosId, "插屏广告", "广告出错,插屏广告未准备完成");
            }
        }
    };

    //插屏监听
    private GMInterstitialAdListener mInterstitialListener = new GMInterstitialAdListener() {
        @Override
        public void onInterstitialShow() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "显示广告");
            reportAd(AdStatusEnum.SHOW, mInterstitialPosId, "插屏广告");
            mHandler.sendEmptyMessage(AdStatusEnum.SHOW.getValue());
        }

        @Override
        public void onInterstitialShowFail(AdError adError) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "显示广告失败");
            // The report uses ERROR, while the game is sent SHOWFAIL.
            reportAd(AdStatusEnum.ERROR, mInterstitialPosId, "插屏广告");
            mHandler.sendEmptyMessage(AdStatusEnum.SHOWFAIL.getValue());

        }

        @Override
        public void onInterstitialAdClick() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "点击广告");
            reportAd(AdStatusEnum.CLICK, mInterstitialPosId, "插屏广告");
            mHandler.sendEmptyMessage(AdStatusEnum.CLICK.getValue());
        }

        @Override
        public void onInterstitialClosed() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "关闭广告");
            reportAd(AdStatusEnum.CLOSE, mInterstitialPosId, "插屏广告");
            // Closing an interstitial also counts as a reward: after CLOSE come the same SDKREWARD
            // report and GAMEREWARD COMPLETE message as in onRewardVerify. Both messages go to the
            // same handler in this order, so the game gets CLOSE before COMPLETE.
            mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
            //先报第三方的complete log
            reportAd(AdStatusEnum.SDKREWARD, mInterstitialPosId, "插屏广告");
            //再报game奖励log
            Message msg = mHandler.obtainMessage(AdStatusEnum.COMPLETE.getValue());
            Map<String, Object> reportData = makeReportLogData(AdStatusEnum.GAMEREWARD, mInterstitialPosId, 0, "插屏广告", "");
            Bundle data = new Bundle();
            data.putString("reportData", new Gson().toJson(reportData));
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onAdOpened() {
            // Only logged; no report or game message follows, here or in onAdLeftApplication.
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "onAdOpened：点击广告之后打开其他应用过程中");

        }

        @Override
        public void onAdLeftApplication() {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "onAdLeftApplication：用户点击打开其他应用");


        }
    };


    /**
     * Unregistering both config callbacks means a config load still pending cannot start an ad
     * after close; then each ad created so far is destroyed.
     */
    @Override
    public void close() {
        //清除Sdk实例
        GMMediationAdSdk.unregisterConfigCallback(mSettingConfigCallback);
        GMMediationAdSdk.unregisterConfigCallback(mInteractionAdSettingConfigCallback);
        if (mTTRewardAd != null) {
            mTTRewardAd.destroy();
        }
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
    }

    /**
     * Every overload ends here. Those without media pass 0, and those without error pass "", which
     * makeReportLogData leaves out.
     */
    private void reportAd(AdStatusEnum status, String posId, int media, String type, String error) {
        Map<String, Object> params = makeReportLogData(status, posId, media, type, error);
        AdConfigUtil.getInstance().doAdReportLog(params);
    }

    //不带错误信息的
    private void reportAd(AdStatusEnum status, String posId, int media, String type) {
        reportAd(status, posId, media, type, "");
    }

    //带错误信息的
    private void reportAd(AdStatusEnum status, String posId, String type, String error) {
        reportAd(status, posId, 0, type, error);
    }

    //不带错误信息的
    private void reportAd(AdStatusEnum status, String posId, String type) {
        reportAd(status, posId, 0, type, "");
    }

    private Map<String, Object> makeReportLogData(AdStatusEnum status, String posId, int media, String placeType, String error) {
        // mUserId is null before start and a String after it. When it is blank, both sid and
        // account use the literal "null"; for example channel "c" with userId "" gives account
        // "cnull".
        String channel = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        //生成玩家id
        String account = channel + (PreCheck.isAnyBlank(mUserId) ? "null" : mUserId);
        //生成签名
        String stringA = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME) + mUserId + account + channel + SdkConstant.G_2;
        String sign = MD5Util.getMD5(stringA);
        Map<String, Object> reportData = new HashMap<>();
        reportData.put("sid", PreCheck.isAnyBlank(mUserId) ? "null" : mUserId); //sid （玩家id）
        reportData.put("account", account);
        reportData.put("channel", channel);   //channel    包：getProperties 文件中的 CHANNEL_TYPE
        reportData.put("sign", sign);
        reportData.put("placeType", placeType);
        // place is passed on as start stored it, so it can be a Double, a String or "".
        reportData.put("place", mPlace);
        reportData.put("media", media);
        reportData.put("placeId", posId);
        //有错误信息时才带此参数
        if (!PreCheck.isAnyBlank(error)) {
            reportData.put("error", error);
        }
        // The status value is passed along with the map. The result is sent by doAdReportLog or,
        // for GAMEREWARD, handed to the game as reward data.
        return AdConfigUtil.getInstance().makeAdReportLog(mCtx, status.getValue(), reportData);
    }
}
