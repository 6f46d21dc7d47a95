/*
 * Keeps the current session's account in memory and runs the SDK's login, guest, real-name,
 * pay-reminder and privacy-consent flows around it. Server login responses enter through
 * handleLoginResult. It reads the numeric status and sends each case to a success, guardian,
 * face-verification, paid-login, anti-addiction, ban or failure handler, and most successful
 * branches end in loginSuccessNotify on the attached PritatixSdkUser. Data that must outlive the
 * process is kept in several places: an AES-encrypted auto-login record in preferences, guest
 * credentials in local data files, account lists in DbUtil and UserNameDbUtil, and consent records
 * in a DES-encrypted file for each game. Dialogs are shown by pushing them onto DialogStack.
 * setPritatixSdkUser has to be called before any flow that reports a login or logout result.
 */
package com.pritatix.sdk.channel.pritatix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.PolicyReportTypeItemBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IOnLoginListener;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.bean.LoginType;
import com.pritatix.sdk.channel.pritatix.bean.NoticeBean;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.dialog.LoginDialog;
import com.pritatix.sdk.channel.pritatix.dialog.LoginIndexDialog;
import com.pritatix.sdk.channel.pritatix.dialog.NoticeDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.BindIdCardPresenter;
import com.pritatix.sdk.channel.pritatix.presenter.GuestBindIdCardPresenter;
import com.pritatix.sdk.channel.pritatix.presenter.PasswordPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.dialog.CommonDialog;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.faceauth.FaceAuthHelper;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.CookieUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.DbUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PolicyReportUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PreferencesUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.util.UserNameDbUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户管理类
 * 
 */
public class PritatixUserManager {

    /**
     * Dialling area code used as the default country in three cases: when no area was saved, when
     * reading the saved area fails, and after a username/password login whose name has no "(...)"
     * area part.
     */
    private static final String DEFAULT_COUNTRY_CHINA = "86";

    /**
     * Display name paired with DEFAULT_COUNTRY_CHINA. getCountryNameByArea also returns it when an
     * area code is not found in the country list.
     */
    private static final String CHINA = "中国大陆";

    /**
     * Preferences file that holds the encrypted auto-login record under the AUTO_LOGIN_USER key.
     */
    private static final String CONFIG_FILE_NAME = "pritatix";

    /**
     * Separate preferences file in which each username key maps to that user's DES-encrypted mimi
     * id.
     */
    private static final String MMID_FILE_NAME = "pritatix_mmid";

    /**
     * SharedPreferencesUtil key for the last used area code. saveDefaultCountryArea writes it and
     * setDefaultCountry reads it.
     */
    public static final String DEFAULT_COUNTRY_KEY = "default_country_key";

    private static final String AUTO_LOGIN_USER = "autoLoginUser";

    /**
     * Created on the first getInstance call. Construction immediately loads the guest credentials
     * from disk.
     */
    private static PritatixUserManager _instance;

    /**
     * Target for login, logout and pay-login outcomes. It stays null until setPritatixSdkUser
     * runs; the public login entry points check for that and return or show a toast, but the
     * dialog callbacks call it directly.
     */
    private PritatixSdkUser mPritatixSdkUser;

    /**
     * Account for the current session. It is null before the first saveNewUser or setUserBean and
     * after userLogout, and isUserLogin validates it against its checkStr.
     */
    private UserBean mUserBean;

    /**
     * Country list parsed from area.json. It stays null until setCountryBeanList succeeds, and
     * getCountryNameByArea falls back to CHINA while it is null.
     */
    private List<CountryBean> mCountryBeanList;

    /**
     * Country preselected for area-code input. It is set only when oversea support is enabled, or
     * through the setters.
     */
    private CountryBean mDefaultCountry;

    /**
     * Guest username cached from the last guest file load or save. Both history methods use it to
     * hide the guest account from saved-account lists.
     */
    private String mGuestName;

    /**
     * Guest password cached next to mGuestName. It is updated in the same places as mGuestName.
     */
    private String mGuestPwd;

    private boolean isOldGuestFormat = false;

    /**
     * When false, names that contain "(" (area-qualified accounts) are hidden from the history
     * lists. getPritatixConfig sets it from the channel configuration.
     */
    private boolean supportOversea = false;

    /**
     * Result of FaceAuthHelper.hasFaceAuth, cached by setHasFaceAuth. It stays false until that
     * method runs.
     */
    private boolean mHasFaceAuth = false;

    /**
     * Loading the guest user here fills mGuestName and mGuestPwd before any history lookup filters
     * on them.
     */
    private PritatixUserManager() {
        loadGuestUser();
    }

    /**
     * Returns the single shared instance and creates it on first use. There is no locking, so all
     * callers share whatever state earlier calls left behind.
     */
    public static PritatixUserManager getInstance() {
        if (_instance == null) {
            _instance = new PritatixUserManager();
        }
        return _instance;
    }

    /**
     * Must be called before the login flows; dialog callbacks in this class call mPritatixSdkUser
     * without a null check.
     */
    public void setPritatixSdkUser(PritatixSdkUser pritatixSdkUser) {
        mPritatixSdkUser = pritatixSdkUser;
    }

    /**
     * A session counts as logged in only when the bean exists, its username, sid and checkStr are
     * all non-blank, and checkStr equals the cookie recomputed from username and sid. saveNewUser
     * writes exactly that value, so a bean passed to setUserBean without a matching checkStr
     * counts as logged out.
     */
    public boolean isUserLogin() {

        // 首次登录
        if (mUserBean == null) {
            return false;
        }

        // 用户状态
        if (PreCheck.isAnyBlank(mUserBean.getUsername(), mUserBean.getSid(), mUserBean.getCheckStr())) {
            return false;
        }

        // 验证数据
        String encryptString = CookieUtil.encryptLoginCookie(mUserBean.getUsername(), mUserBean.getSid(),
                BaseConstantUtil.G_1);
        return mUserBean.getCheckStr().equals(encryptString);
    }

    /**
     * Re-reads the guest file on every call instead of using mGuestName, and refreshes that cache
     * as a side effect. Returns false when no guest file can be read. The name argument must not
     * be null.
     */
    public boolean isGuestUser(String name) {
        UserBean guestUser = loadGuestUser();
        return guestUser != null && name.equals(guestUser.getUsername());
    }

    /**
     * Records the account in DbUtil's saved-login table. getSavedAccount later reads that table
     * for the history lists.
     */
    public void saveLoginUser(Activity activity, UserBean user) {
        DbUtil db = DbUtil.defaultDB();
        db.newUserLogin(activity, user);
    }

    /**
     * Copies the response fields into mUserBean, creating it if needed. An existing bean is
     * updated in place, so fields not copied here (password, privacy end date, mmid) keep their
     * earlier values. The method then stamps checkStr and persists an encrypted credential record
     * that getAutoLoginUser can restore on the next launch.
     */
    public void saveNewUser(Activity activity, UserBean user) {
        if (mUserBean == null) {
            mUserBean = new UserBean();
        }
        mUserBean.setGame(SdkConfigManager.getInstance().getGame());
        mUserBean.setToken(user.getToken());
        mUserBean.setTimestamp(user.getTimestamp());
        mUserBean.setUsername(user.getUsername());
        mUserBean.setSid(user.getSid());
        mUserBean.setUid(user.getUid());
        // userId is filled from the sid, not from the uid.
        mUserBean.setUserId(user.getSid());
        mUserBean.setIsFast(user.getIsFast());
        mUserBean.setStatus(user.getStatus());
        mUserBean.setMessage(user.getMessage());
        mUserBean.setRealNameAuth(user.getRealNameAuth());
        mUserBean.setAdult(user.getAdult());
        mUserBean.setAge(user.getAge());
        mUserBean.setChannelNo(user.getChannelNo());
        mUserBean.setBind(user.getBind());
        mUserBean.setRegistTime(user.getRegistTime());
        mUserBean.setCode(user.getCode());
        mUserBean.setIsSetPwd(user.getIsSetPwd());
        mUserBean.setIsRegister(user.getIsRegister());
        mUserBean.setUsableTime(user.getUsableTime());
        mUserBean.setDestroyTip(user.getDestroyTip());
        mUserBean.setTip(user.getTip());
        mUserBean.setNoticeId(user.getNoticeId());
        mUserBean.setShowProtocol(user.getShowProtocol());

        // Must run after username and sid are set, because isUserLogin recomputes the cookie from
        // the same two values and compares.
        String checkStr = CookieUtil.encryptLoginCookie(mUserBean.getUsername(), mUserBean.getSid(),
                BaseConstantUtil.G_1);
        mUserBean.setCheckStr(checkStr);

        // Any JSON or encryption failure leaves autoLoginUser null. In that case nothing is
        // written and an older stored record remains in preferences.
        String autoLoginUser = null;
        try {
            JSONObject json = new JSONObject();
            json.put("username", user.getUsername());
            json.put("userpwd", user.getUserpwd());
            json.put("timestamp", user.getTimestamp());
            json.put("token", user.getToken());
            json.put("sid", user.getSid());
            json.put("uid", user.getUid());
            autoLoginUser = AesUtil.encrypt(json.toString());
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(autoLoginUser)) {
            PreferencesUtil.savePreferences(activity, CONFIG_FILE_NAME, AUTO_LOGIN_USER, autoLoginUser);
        }
    }

    /**
     * Same as saveNewUser. It replaces the in-memory account and rewrites the auto-login record.
     */
    public void updateUserAccount(Activity activity, UserBean user) {
        saveNewUser(activity, user);
    }

    /**
     * Tries the encrypted preferences record first. optString turns missing keys into "" and
     * optLong turns a missing uid into 0. If decryption or JSON parsing throws, it falls back to
     * DbUtil.isUserLogin filling a fresh bean, and returns null when neither source gives an
     * account.
     */
    public UserBean getAutoLoginUser(Activity activity) {
        String autoLoginUser = PreferencesUtil.getPreferences(activity, CONFIG_FILE_NAME, AUTO_LOGIN_USER);
        if (!TextUtils.isEmpty(autoLoginUser)) {
            try {
                autoLoginUser = AesUtil.decrypt(autoLoginUser);
                JSONObject json = new JSONObject(autoLoginUser);
                UserBean user = new UserBean();
                user.setUsername(json.optString("username"));
                user.setUserpwd(json.optString("userpwd"));
                user.setTimestamp(json.optString("timestamp"));
                user.setToken(json.optString("token"));
                user.setSid(json.optString("sid"));
                user.setUid(json.optLong("uid"));
                return user;
            } catch (Exception e) {
            }
        }

        UserBean user = new UserBean();
        if (DbUtil.defaultDB().isUserLogin(activity, user)) {
            return user;
        }

        return null;
    }

    public UserBean getLoginUser() {
        return mUserBean;
    }

    public void setUserBean(UserBean userBean) {
        this.mUserBean = userBean;
    }

    /**
     * Clears all three places where a session lives: the auto-login preference, the DB login flag
     * and mUserBean. Guest files, cached guest credentials and saved history are left intact.
     */
    public void userLogout(Activity activity) {
        PreferencesUtil.deletePreferences(activity, CONFIG_FILE_NAME, AUTO_LOGIN_USER);
        DbUtil db = DbUtil.defaultDB();
        db.userLogout(activity);
        mUserBean = null;
    }

    /**
     * Writes the guest credentials as AES-encrypted JSON to the second guest file and updates the
     * cache only after the write. loadGuestUser reads data.txt first, so an existing readable
     * data.txt entry still wins over what is saved here.
     */
    public void saveGuestUser(UserBean user) {
        try {
            isOldGuestFormat = false;
            JSONObject json = new JSONObject();
            json.put("username", user.getUsername());
            json.put("userpwd", user.getUserpwd());
            String userDataInfo = AesUtil.encrypt(json.toString());
            FileUtil.savePritatixData(userDataInfo, "leitingdata.txt");
            mGuestName = user.getUsername();
            mGuestPwd = user.getUserpwd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the parameter name, the argument is already-decrypted JSON. As a side effect it
     * replaces the cached guest name and password, and it marks the returned bean as a fast
     * (guest) account with isFast "1".
     */
    private UserBean parseGuestUser(String encryptData) throws Exception {
        JSONObject json = new JSONObject(encryptData);
        mGuestName = json.optString("username");
        mGuestPwd = json.optString("userpwd");
        UserBean guestUser = new UserBean();
        guestUser.setUsername(mGuestName);
        guestUser.setUserpwd(mGuestPwd);
        guestUser.setIsFast("1");
        return guestUser;
    }

    /**
     * Reads two guest files in order. The first is DES-decrypted with a key built from a constant
     * plus the device model and serial number, so a file copied from another device does not
     * decrypt to usable data. An empty decrypted result falls through to the AES file. Both reads
     * share one try, so an exception from the first source skips the second and returns null.
     */
    public UserBean loadGuestUser() {
        try {
            String data = FileUtil.loadPritatixData("data.txt");
            if (data != null && !data.equals("")) {
                String key = BaseConstantUtil.G_1 + PhoneUtil.getDeviceModel() + PhoneUtil.getSerialno();
                String guestInfo = DesUtil.decrypt(data, key);
                if (guestInfo != null && !guestInfo.equals("")) {
                    return parseGuestUser(guestInfo);
                }
            }

            data = FileUtil.loadPritatixData("leitingdata.txt");
            if (data != null && !data.equals("")) {
                String guestInfo = AesUtil.decrypt(data);
                if (guestInfo != null && !guestInfo.equals("")) {
                    return parseGuestUser(guestInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Serves the cached name when present and otherwise loads the guest file once. It returns null
     * when neither exists.
     */
    public String getGuestUserName() {
        if (!TextUtils.isEmpty(mGuestName)) {
            return mGuestName;
        }
        UserBean guestUser = loadGuestUser();
        if (guestUser != null) {
            mGuestName = guestUser.getUsername();
        }
        return mGuestName;
    }

    /**
     * Removes the whole saved account row. resultFail calls this for status 10001.
     */
    public void deleteByUsername(Activity activity, String username) {
        DbUtil db = DbUtil.defaultDB();
        db.deleteByUsername(activity, username);
    }

    public void deletePwdByUsername(Activity activity, String username) {
        DbUtil db = DbUtil.defaultDB();
        db.deletePwdByUsername(activity, username);
    }

    public UserBean loadUser(Activity activity, String username) {
        return DbUtil.defaultDB().queryByUsername(activity, username);
    }

    /**
     * Returns the stored password after DES decryption. It returns "" when the account is not
     * found or has no stored password.
     */
    public String getPassword(Activity activity, String username) {
        UserBean user = DbUtil.defaultDB().queryByUsername(activity, username);
        if (user != null && !TextUtils.isEmpty(user.getUserpwd())) {
            return DesUtil.decrypt(user.getUserpwd());
        }
        return "";
    }

    /**
     * Returns null (not an empty array) when the DB gives no list. The guest account is removed
     * through the iterator, so the list from getSavedAccount must support removal. Unlike
     * getUserHistoryList, this does not hide area-qualified names.
     */
    public String[] getUserHistory(Activity activity) {
        List<UserBean> list = DbUtil.defaultDB().getSavedAccount(activity);
        if (list == null) {
            return null;
        }
        if (mGuestName != null) {
            Iterator<UserBean> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (mGuestName.equals(iterator.next().getUsername())) {
                    iterator.remove();
                }
            }
        }
        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i).getUsername();
        }
        return arr;
    }

    /**
     * Never returns null. It skips the guest account and, when oversea support is off, any name
     * containing "(". For example, with oversea support off, a saved "user(852)" is left out and a
     * plain "user" is kept.
     */
    public List<String> getUserHistoryList(Activity activity) {
        List<UserBean> list = DbUtil.defaultDB().getSavedAccount(activity);
        List<String> ret = new ArrayList<String>();
        if (list == null) {
            return ret;
        }
        for (UserBean user : list) {
            if (mGuestName != null && mGuestName.equals(user.getUsername())) {
                continue;
            }
            if (!supportOversea) {
                // 如果是非海外应用，需过滤海外账号
                if (user.getUsername().contains("(")) {
                    continue;
                }
            }
            ret.add(user.getUsername());
        }
        return ret;
    }

    public void saveLoginUsername(Activity activity, String username) {
        UserNameDbUtil db = UserNameDbUtil.defaultDB();
        db.newUserLogin(activity, username);
    }

    /**
     * Filters the list in place. After each removal, i is stepped back so the element that shifted
     * into slot i is checked too; for [a(1), b(2), c] both bracketed names go and [c] is returned.
     */
    public List<String> getUsernameHistoryList(Activity activity) {
        List<String> list = UserNameDbUtil.defaultDB().getSavedAccount(activity);
        // 如果是非海外应用，需过滤海外账号
        if (!supportOversea) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).contains("(")) {
                    list.remove(list.get(i));
                    i--;
                }
            }
        }
        return list;
    }

    public void deleteUsername(Activity activity, String username) {
        UserNameDbUtil db = UserNameDbUtil.defaultDB();
        db.deleteByUsername(activity, username);
    }

    /**
     * useOut is true only when usableTime is present and below 1. In that case a non-empty server
     * tip replaces the standard message, which otherwise depends on realNameAuth being "0" or not.
     * The handler and isForce arguments are not read here.
     */
    public void remindFastRegister(final Activity activity, final IOnLoginListener loginListener,
            final UserBean userBean, final boolean isForce, final Handler handler) {

        boolean useOut = userBean.getUsableTime() != null && userBean.getUsableTime() < 1;

        String msg;
        if ("0".equals(userBean.getRealNameAuth())) {
            msg = SdkConfigManager.getInstance().getResValue(activity, "lt_fast_login_toast_msg1");
        } else {
            msg = SdkConfigManager.getInstance().getResValue(activity, "lt_fast_login_toast_msg2");
        }

        final String tipMsg;
        if (useOut && !TextUtils.isEmpty(userBean.getTip())) {
            tipMsg = userBean.getTip();
        } else {
            tipMsg = msg;
        }

        CommonScaleDialog tipDialog = CommonDialogFactory.getInstance().createGuestLoginTipDialog(activity, tipMsg,
                useOut, new Callable<Map<String, String>>() {

                    @Override
                    public void call(Map<String, String> data) {

                        String action = data.get("action");

                        // "submit" opens guest real-name binding. Its back button pops that page
                        // and then either lets login continue (time left and realNameAuth "0") or
                        // returns to the login home.
                        if ("submit".equals(action)) {

                            // 实名认证
                            GuestBindIdCardPresenter loginPresenter = new GuestBindIdCardPresenter(activity, userBean);
                            loginPresenter.setBackListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DialogStack.getInstance().pop(activity);

                                    if (!useOut && "0".equals(userBean.getRealNameAuth())) {
                                        if (loginListener != null) {
                                            loginListener.onLogin(null);
                                        }
                                    } else {
                                        showLoginHome(activity);
                                    }
                                }
                            });

                            loginPresenter.show();

                        } else {

                            // For any other action, the user is sent back to the login home when
                            // guest time is used up or realNameAuth is "2"; otherwise login
                            // continues through onLogin(null).
                            if (useOut || "2".equals(userBean.getRealNameAuth())) {
                                showLoginHome(activity);
                            } else {

                                if (loginListener != null) {
                                    loginListener.onLogin(null);
                                }
                            }
                        }
                    }
                });

        DialogStack.getInstance().push(tipDialog, activity);
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons must be pressed. Each button first
     * reports pay failure -1005 through the handler. Only the upgrade button then opens guest
     * binding, using the current mUserBean rather than a passed-in account.
     */
    public void remindGuestUserPay(final Activity activity, final Handler handler) {

        CustomAlertDialog builder = new CustomAlertDialog(activity);
        String remindText = ResUtil.getString(activity, "lt_remind_text");
        builder.setTitle(remindText);
        String msg = SdkConfigManager.getInstance().getResValue(activity, "lt_fast_login_pay_toast_msg");
        builder.setMessage(msg);

        String text = ResUtil.getString(activity, "lt_upgrade_account_text");
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                payFailNotify(handler, "-1005", ResUtil.getString(activity, "lt_pay_error_msg") + "(-1005)");
                GuestBindIdCardPresenter presenter = new GuestBindIdCardPresenter(activity, mUserBean);
                presenter.show();
            }
        });

        text = ResUtil.getString(activity, "lt_next_time_text");
        builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                payFailNotify(handler, "-1005", ResUtil.getString(activity, "lt_pay_error_msg") + "(-1005)");
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Records under the user's sid that the real-name tip was shown. The standard tip text is
     * replaced by the user's reAuthTip when that is non-blank.
     */
    public void toRealNameAuth(final Activity activity, final IOnLoginListener loginListener, final UserBean userBean,
            final boolean isAutoLogin, final boolean isForce) {
        SharedPreferencesUtil.put(activity, "show_real_name_tip", userBean.getSid(), true);

        String realNameTip = ResUtil.getString(activity, "lt_realname_account_toast");
        if (!PreCheck.isAnyBlank(userBean.getReAuthTip())) {
            realNameTip = userBean.getReAuthTip();
        }
        BindIdCardPresenter loginPresenter = new BindIdCardPresenter(activity, userBean, isForce, realNameTip,
                new android.view.View.OnClickListener() {
                    public void onClick(View view) {

                        // Leaving the binding page clears the whole dialog stack. A user whose
                        // realNameAuth is "0" then continues into login; any other state reports
                        // failure -1 carrying the original auto-login flag.
                        DialogStack.getInstance().clear();

                        if ("0".equals(userBean.getRealNameAuth())) {
                            if (loginListener != null) {
                                loginListener.onLogin(null);
                            }
                        } else {
                            mPritatixSdkUser.loginFailNotify("-1",
                                    ResUtil.getString(activity, "lt_user_cancel_real_name_msg"), isAutoLogin);
                        }

                    }
                });
        loginPresenter.show();
    }

    /**
     * The confirm button always reports pay failure -1005 first. It then opens guest binding for
     * guests or ID binding for registered users whose realNameAuth is not "1".
     */
    public void remindPayWallow(final Activity activity, String msg, final boolean isGuest, final UserBean user,
            final Handler handler) {

        final CustomAlertDialog builder = new CustomAlertDialog(activity);
        String remindText = ResUtil.getString(activity, "lt_remind_text");
        builder.setTitle(remindText);
        builder.setMessage(msg);

        // 取消支付
        String text = ResUtil.getString(activity, "lt_confirm_text");
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                payFailNotify(handler, "-1005", ResUtil.getString(activity, "lt_pay_error_msg") + "(-1005)");
                if (isGuest) {
                    GuestBindIdCardPresenter presenter = new GuestBindIdCardPresenter(activity, mUserBean);
                    presenter.show();
                } else {
                    // realNameAuth "1" skips the binding page. That includes the adult-flag "0"
                    // case, which has no branch of its own here.
                    if (!"1".equals(user.getRealNameAuth())) {
                        BindIdCardPresenter presenter = new BindIdCardPresenter(activity, mUserBean, false, "",
                                new View.OnClickListener() {
                                    public void onClick(View view) {
                                        DialogStack.getInstance().clear();
                                        ShushuLogHelper.getInstance().clickReport(activity, "返回");
                                        // 返回上一页面，不做处理
                                    }
                                });

                        presenter.show();
                    } else {
                        if ("1".equals(user.getRealNameAuth()) && "0".equals(user.getAdult())) {
                            // 防沉迷

                        }
                    }
                }
            }
        });
        builder.setCancelable(false);

        // A cancel button is added only for guests or users not yet verified. Verified users see a
        // single confirm button, and setCancelable(false) keeps the dialog up until it is pressed.
        if (isGuest || !"1".equals(user.getRealNameAuth())) {
            text = ResUtil.getString(activity, "lt_cancel_text");
            builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    payFailNotify(handler, "-1005", ResUtil.getString(activity, "lt_pay_error_msg") + "(-1005)");
                }
            });
        }
        builder.create().show();
    }

    /**
     * Posts MSG_PAY_FAIL with resultCode and resultMsg in the message bundle. Sending through the
     * handler delivers the result on that handler's looper, whichever thread the dialog click ran
     * on. handler must not be null.
     */
    public void payFailNotify(Handler handler, String code, String msg) {
        Message message = handler.obtainMessage();
        message.what = PritatixSdkUser.MSG_PAY_FAIL;
        Bundle data = new Bundle();
        data.putString("resultCode", code);
        data.putString("resultMsg", msg);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Same pattern as remindGuestUserPay for registered accounts without real-name verification.
     * Both buttons report -1005, and only the first opens ID binding, whose back button clears the
     * stack.
     */
    public void remindUnAuthUserPay(final Activity activity, final Handler handler) {
        CustomAlertDialog builder = new CustomAlertDialog(activity);
        String remindText = ResUtil.getString(activity, "lt_remind_text");
        builder.setTitle(remindText);
        String msg = SdkConfigManager.getInstance().getResValue(activity, "lt_realname_auth_toast_msg1");
        builder.setMessage(msg);
        String text = ResUtil.getString(activity, "lt_go_realname_auth_text");
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                payFailNotify(handler, "-1005", ResUtil.getString(activity, "lt_pay_error_msg") + "(-1005)");
                // 实名认证
                BindIdCardPresenter bindIdCardPresenter = new BindIdCardPresenter(activity, mUserBean, false, "",
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                DialogStack.getInstance().clear();
                                ShushuLogHelper.getInstance().clickReport(activity, "返回");
                            }
                        });
                bindIdCardPresenter.show();
            }
        });
        text = ResUtil.getString(activity, "lt_next_time_text");
        builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                payFailNotify(handler, "-1005", ResUtil.getString(activity, "lt_pay_error_msg") + "(-1005)");
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * An isSetPwd value of 3 makes the factory build the dialog variant that promotes setting a
     * password. Submitting opens the set-password page; any other action clears the dialog stack
     * and lets login continue.
     */
    public void remindSetPwdAuth(final Activity activity, final IOnLoginListener loginListener, final UserBean user,
            final boolean isAutoLogin) {

        boolean promoteSetPwd = user.getIsSetPwd() == 3;

        CommonScaleDialog tipDialog = CommonDialogFactory.getInstance().createSetPwdTipDialog(activity, promoteSetPwd,
                new Callable<Map<String, String>>() {

                    @Override
                    public void call(Map<String, String> data) {

                        String action = data.get("action");

                        if ("submit".equals(action)) {

                            new PasswordPresenter(activity, user).showSetPwd(false);

                        } else {

                            DialogStack.getInstance().clear();

                            if (loginListener != null) {
                                loginListener.onLogin(null);
                            }
                        }
                    }
                });

        DialogStack.getInstance().push(tipDialog, activity);

        // 上报
        ShushuLogHelper.getInstance().viewReport(activity, "引导设置密码", "");
    }

    /**
     * Shows a leak warning for a saved account unless the leak date is covered by the account's
     * warning end date. It returns silently when the account is not saved or the leak date is not
     * in yyyy-MM-dd form.
     */
    public void passwordLeakReminder(final Activity activity, final String userName, final String leakDate) {
        final UserBean userBean = DbUtil.defaultDB().queryByUsername(activity, userName);
        if (userBean == null) {
            return;
        }

        Date leakDateObj = DateUtil.getDateFromString(leakDate, "yyyy-MM-dd");
        if (leakDateObj == null) {
            return;
        }

        // An end date that has already passed is moved forward to now. After that, any leak dated
        // on or before today is suppressed. If the stored end date does not parse, the warning is
        // always shown.
        Date warnEndDateObj = DateUtil.getDateFromString(userBean.getWarnEndDate(), "yyyy-MM-dd");
        if (warnEndDateObj != null && warnEndDateObj.before(new Date())) {
            warnEndDateObj = new Date();
        }

        // Suppressing a warning also resets the count, so the five-prompt threshold restarts the
        // next time a newer leak is reported.
        if (warnEndDateObj != null && !leakDateObj.after(warnEndDateObj)) { // 泄露日期不晚于提醒截止日期，不提示并重置计数
            userBean.setWarnCount(String.valueOf(0));
            DbUtil.defaultDB().updateUserLogin(activity, userBean);
            return;
        }

        // warnCount must hold a decimal integer. parseInt throws on null or other text, and
        // nothing in this method catches that.
        int count = Integer.parseInt(userBean.getWarnCount());

        CustomAlertDialog alert = new CustomAlertDialog(activity);
        alert.setTitle(ResUtil.getString(activity, "lt_hint_text"));
        alert.setMessage(SdkConfigManager.getInstance().getResValue(activity, "lt_password_leak_toast_msg"));
        // Confirming only raises the stored count. With count 2, confirming stores 3 and the same
        // warning appears again on the next check.
        alert.setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 点击确定记录近已经提示过
                userBean.setWarnCount(String.valueOf(count + 1));
                DbUtil.defaultDB().updateUserLogin(activity, userBean);
            }
        });

        // 已经有5次提示，显示不再提示选项
        if (count > 4) {
            alert.setNegativeButton(ResUtil.getString(activity, "lt_never_remind_text"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 不再提示，记录截止日期并重置计数
                            userBean.setWarnEndDate(leakDate);
                            userBean.setWarnCount(String.valueOf(0));
                            DbUtil.defaultDB().updateUserLogin(activity, userBean);
                        }
                    });
        }
        alert.create().show();
    }

    /**
     * Paid-login prompt. Guests who confirm go to guest real-name binding, and backing out of that
     * page reports -2. Registered users who confirm continue through payLogin. Cancelling reports
     * failure 10019 with the original auto-login flag.
     */
    public void remindPayLogin(final Activity activity, final UserBean userBean, final String payMessage,
            final boolean isAutoLogin, final boolean isGuest) {
        String remindText;
        String msg;
        if (isGuest) {
            remindText = ResUtil.getString(activity, "lt_guest_pay_login");
            msg = SdkConfigManager.getInstance().getResValue(activity, "lt_guest_pay_login_tip");
        } else {
            remindText = ResUtil.getString(activity, "lt_pay_login");
            msg = SdkConfigManager.getInstance().getResValue(activity, "lt_pay_login_tip");
        }

        CustomAlertDialog alert = new CustomAlertDialog(activity);
        alert.setTitle(remindText);
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isGuest) {
                    // 游客，则进入实名页面
                    GuestBindIdCardPresenter presenter = new GuestBindIdCardPresenter(activity, userBean);
                    presenter.setBackListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogStack.getInstance().pop(activity);
                            mPritatixSdkUser.loginFailNotify("-2",
                                    ResUtil.getString(activity, "lt_user_cancel_login_msg"), false);
                        }
                    });
                    presenter.show();
                } else {
                    // 注册用户，则继续登录
                    mPritatixSdkUser.payLogin(payMessage, userBean, isAutoLogin);
                }
            }
        });

        alert.setNegativeButton(ResUtil.getString(activity, "lt_cancel_text"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mPritatixSdkUser.loginFailNotify("10019",
                        ResUtil.getString(activity, "lt_pay_login_fail"), isAutoLogin);
            }
        });

        alert.create().show();
    }

    /**
     * Passes the URL, target object name and serialized user to SdkActivity with request code 1;
     * the result comes back to the caller's onActivityResult. A null user is sent as "".
     */
    protected void openSDKActivity(Activity activity, String objectName, UserBean mUser, String backUrl) {

        String userInfo = mUser != null ? mUser.objToStr() : "";
        Bundle bundle = new Bundle();
        bundle.putString("url", backUrl);
        bundle.putString("objectName", objectName);
        bundle.putString("userInfo", userInfo);

        Intent intent = new Intent();
        intent.setClass(activity, SdkActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Shows a toast with code -2001 instead of logging in when no PritatixSdkUser has been
     * attached.
     */
    public void login(Activity activity, String username, String userpwd) {
        if (mPritatixSdkUser == null) {
            ToastUtils.show("登录失败，请重试(-2001)");
            return;
        }
        mPritatixSdkUser.doSdkLogin(username, userpwd);
    }

    /**
     * Delegates with the first flag true and the second false. Unlike login, it silently does
     * nothing when no user handler is attached.
     */
    public void autoLogin(UserBean userBean) {
        if (mPritatixSdkUser == null) {
            return;
        }
        mPritatixSdkUser.doSdkLogin(userBean, true, false);
    }

    public void realNameLogin(UserBean userBean) {
        if (mPritatixSdkUser == null) {
            return;
        }
        mPritatixSdkUser.realNameLogin(userBean);
    }

    public void loginByPwd(String username, String password) {
        if (mPritatixSdkUser == null) {
            return;
        }
        mPritatixSdkUser.doSdkLogin(username, password);
    }

    /**
     * Trims both inputs, so neither may be null, and DES-encrypts the password before the request.
     * An empty ciphertext is reported as failure -3. The response goes to handleLoginResult as
     * INSIDE_LOGIN, so any failure shows the "password set, please log in again" prompt.
     */
    public void autoLoginByPwd(final Activity activity, String username, String password) {
        if (mPritatixSdkUser == null) {
            return;
        }

        final UserBean userBean = new UserBean();
        userBean.setUsername(username.trim());
        password = password.trim();
        String encryptPassword = DesUtil.encrypt(password);
        if (TextUtils.isEmpty(encryptPassword)) {
            loginFailNotify(String.valueOf(-3), ResUtil.getString(activity, "lt_encrypt_fail_msg"), false);
            return;
        }
        userBean.setUserpwd(encryptPassword);

        CommonHttpService.userNamePwdLogin(activity, userBean, false, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                handleLoginResult(activity, baseBean, userBean, LoginType.INSIDE_LOGIN.getType());
            }
        });
    }

    public void initiativeQuit() {
        if (mPritatixSdkUser == null) {
            return;
        }
        mPritatixSdkUser.quitNotify();
    }

    /**
     * Records consent valid for two years as the sid followed directly by the yyyy-MM-dd end date,
     * appended to a comma-separated list. For example, sid "abc" becomes "abc" plus the date. A
     * blank sid returns before the user's end date is set. Earlier entries for the same sid are
     * not replaced.
     */
    public void addAgreePrivacyPolicyRecord(UserBean user) {
        String pritatixDataName = SdkConfigManager.getInstance().getGame() + "_PrivacyPolicyData.txt";
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.add(GregorianCalendar.YEAR, +2);
        String nTime = DateUtil.getTimeFormat(calendar.getTime(), "yyyy-MM-dd");

        if (PreCheck.isAnyBlankOrNull(user.getSid())) {
            return;
        }

        String info = user.getSid() + nTime;
        user.setPrivacyEndDate(nTime);
        try {
            String encryptPrivacyData = FileUtil.loadPritatixData(pritatixDataName);
            String content = null;
            // A missing or undecryptable file yields null content, so the new record becomes the
            // whole list and any old unreadable data is overwritten.
            if (!TextUtils.isEmpty(encryptPrivacyData)) {
                content = DesUtil.decrypt(encryptPrivacyData);
            }

            if (!TextUtils.isEmpty(content)) {
                info = content + "," + info;
            }

            FileUtil.savePritatixData(DesUtil.encrypt(info), pritatixDataName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only while a non-expired consent end date exists, either already on the user or
     * copied in from the consent file. Expired or missing records return false, and a matching
     * expired entry is removed from the file.
     */
    public boolean isPrivacyPolicyValid(UserBean user) {
        Date now = new Date();
        boolean isUpdate = true;
        String info = null;
        // 已同意时间大于当前时间，不需要弹隐私政策
        if (!TextUtils.isEmpty(user.getPrivacyEndDate())) {
            Date endDate = DateUtil.getDateFromString(user.getPrivacyEndDate(), "yyyy-MM-dd");
            if (now.before(endDate)) {
                return true;
            } else {
                // 清除privacyEndDate
                user.setPrivacyEndDate(null);
                isUpdate = false;
            }
        }

        String pritatixDataName = SdkConfigManager.getInstance().getGame() + "_PrivacyPolicyData.txt";
        String content;
        try {
            String encryptPrivacyData = FileUtil.loadPritatixData(pritatixDataName);
            // No file or an empty decryption means no consent. An undecryptable file is deleted so
            // the next addAgreePrivacyPolicyRecord starts a new list.
            if (TextUtils.isEmpty(encryptPrivacyData)) {
                return false;
            }

            content = DesUtil.decrypt(encryptPrivacyData);
            if (TextUtils.isEmpty(content)) {
                FileUtil.deletePritatixFile(pritatixDataName);
                return false;
            }

            String[] privacyArray = content.split(",");
            for (String id : privacyArray) {
                // Matching is by prefix, so the first entry whose text begins with the sid is
                // used. Its suffix after the sid length is the end date, for example "abc" plus a
                // date gives just the date.
                if (!id.startsWith(user.getSid())) {
                    continue;
                }
                if (isUpdate) {
                    user.setPrivacyEndDate(id.substring(user.getSid().length()));
                }
                info = id;
                break;
            }

            if (isUpdate && TextUtils.isEmpty(user.getPrivacyEndDate())) {
                return false;
            }
        } catch (Exception e) {
            FileUtil.deletePritatixFile(pritatixDataName);
            return false;
        }

        // When isUpdate is false, short-circuiting skips parsing the cleared end date. When it is
        // true, the date copied from the file is compared with now.
        if (!isUpdate || now.after(DateUtil.getDateFromString(user.getPrivacyEndDate(), "yyyy-MM-dd"))) {

            if (PreCheck.isAnyBlank(info)) {
                return false;
            }

            int idx = 0;
            // Removes the expired entry from the text. If it is the first entry, the leading comma
            // left behind is stripped; otherwise the comma before it goes too. For "a1,b2",
            // dropping "a1" leaves "b2", and dropping "b2" leaves "a1". String.replace removes
            // every identical occurrence.
            if (content.startsWith(info)) {
                idx = 1;
            }

            StringBuilder b = new StringBuilder();
            if (idx == 1) {
                b.append(content.replace(info, ""));
                if (b.toString().startsWith(",")) {
                    b = new StringBuilder(b.toString().substring(1));
                }
            } else {
                b.append(content.replace("," + info, ""));
            }

            // 存储剩余有效的授权
            try {
                FileUtil.savePritatixData(DesUtil.encrypt(b.toString()), pritatixDataName);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The file's end date is still in the future, and it has been copied onto the user
            // above.
            return true;
        }

        return false;
    }

    /**
     * Removes the first entry that starts with the sid and rewrites the file. A missing file does
     * nothing; an undecryptable one is deleted.
     */
    public void cancelPrivacyPolicyPermission(String sid) {

        String pritatixDataName = SdkConfigManager.getInstance().getGame() + "_PrivacyPolicyData.txt";

        try {
            String encryptPrivacyData = FileUtil.loadPritatixData(pritatixDataName);
            if (TextUtils.isEmpty(encryptPrivacyData)) {
                return;
            }

            String content = DesUtil.decrypt(encryptPrivacyData);
            if (TextUtils.isEmpty(content)) {
                FileUtil.deletePritatixFile(pritatixDataName);
                return;
            }

            String[] privacyArray = content.split(",");

            for (int idx = 0; idx < privacyArray.length; idx++) {
                String id = privacyArray[idx];
                if (!id.startsWith(sid)) {
                    continue;
                }

                StringBuilder b = new StringBuilder();
                // For the first entry, the trailing comma is stripped only when other entries
                // follow: "x,y" becomes "y", while a lone "x" becomes an empty list, which later
                // reads treat as no file and delete.
                if (idx == 0) {
                    b.append(content.replace(id, ""));
                    if (privacyArray.length > 1) {
                        b = new StringBuilder(b.toString().substring(1));
                    }
                } else {
                    b.append(content.replace("," + id, ""));
                }

                // 存储剩余有效的授权
                FileUtil.savePritatixData(DesUtil.encrypt(b.toString()), pritatixDataName);

                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the network request on a new thread and delivers the result on the UI thread as a JSON
     * string with one "adult" field. The request signature is the lowercase MD5 of sid, game code
     * and a fixed suffix joined with "%".
     */
    public void isAdult(final Activity activity, final String sid, final Callable<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = SdkConfigManager.getInstance().getAccountUrl()
                        + SdkConfigManager.getInstance().getUrlApi("getAdultInfo");

                String cookie = MD5Util.getMD5(
                        sid + "%" + SdkConfigManager.getInstance().getGame() + "%REPLACE_WITH_SIGN_SALT");
                cookie = cookie.toLowerCase();

                String params = "sid=" + sid + "&gameCode=" + SdkConfigManager.getInstance().getGame() + "&cookie="
                        + cookie;

                String data = HttpUtils.post(url, params);
                final BaseBean baseBean = JsonUtil.getInstance().fromJson(data, BaseBean.class);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String result = "";
                        if (baseBean != null) {
                            // Three statuses map to fixed adult values. Any other status passes
                            // through the response type, or the status itself when type is empty.
                            // A null response, meaning a failed request or bad JSON, gives "-1".
                            // Each branch calls callback once.
                            switch (baseBean.getStatus()) {
                                case "10014":
                                    result = "{\"adult\":\"0\"}";
                                    callback.call(result);
                                    break;
                                case "10013":
                                    result = "{\"adult\":\"2\"}";
                                    callback.call(result);
                                    break;
                                case "10015":
                                    result = "{\"adult\":\"1\"}";
                                    callback.call(result);
                                    break;
                                default:
                                    String typeStatus = TextUtils.isEmpty(baseBean.getType()) ? baseBean.getStatus()
                                            : baseBean.getType();
                                    result = "{\"adult\":\"" + typeStatus + "\"}";
                                    callback.call(result);
                                    break;
                            }
                        } else {
                            result = "{\"adult\":\"-1\"}";
                            callback.call(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uses auth mode "1": the one-tap login page when supported, otherwise the SMS login page.
     */
    public synchronized void showLoginHome(Activity activity) {
        showLoginHome("1", activity);
    }

    /**
     * Mode "1" tries the JiyanSdkHelper one-tap login when available, "2" opens the SMS index
     * dialog, and any other value opens the account/password dialog. All three open their page as
     * a first login, so backing out reports a cancelled login. The method is synchronized on the
     * instance, so overlapping calls from different threads run one after another.
     */
    public synchronized void showLoginHome(String loginAuth, final Activity activity) {

        if ("1".equals(loginAuth)) {

            if (JiyanSdkHelper.supportJiyan) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "支持一键登录，login打开一键登录页面");

                JiyanSdkHelper.jiyanLogin(activity, new Callable<Object>() {
                    @Override
                    public void call(Object data) {

                        try {

                            // The callback value is cast without checking. A non-map value throws
                            // ClassCastException, which the catch below turns into a -2017 toast
                            // and the SMS page.
                            Map<String, String> dataMap = (Map<String, String>) data;

                            if (dataMap == null) {
                                ToastUtils.show("一键登录失败，已帮您切换为其他方式登录(-2000)");
                                showLoginIndexDialog(activity, false);
                                return;
                            }

                            String type = dataMap.get("type");

                            // Type "0" carries a carrier token to be verified by the server. Type
                            // "1" opens SMS login as a non-first page, so backing out does not
                            // report failure. Type "2" reports a -2 cancellation. Type "-3" opens
                            // SMS login as a first page. Anything else shows the returned code and
                            // falls back.
                            if ("0".equals(type)) {
                                String mobileToken = dataMap.get("token");
                                String carrier = dataMap.get("carrier");
                                String authCode = dataMap.get("authCode");

                                mPritatixSdkUser.verifyJiyanLogin(activity, mobileToken, carrier, authCode);
                            } else if ("1".equals(type)) {
                                // 短信

                                showLoginIndexDialog(activity, false);

                            } else if ("2".equals(type)) {

                                // 取消登录
                                mPritatixSdkUser.loginFailNotify("-2", "取消登录", false);

                            } else if ("-3".equals(type)) {

                                showLoginIndexDialog(activity, true);

                            } else {

                                String code = dataMap.get("code");
                                ToastUtils.show("一键登录失败，已帮您切换为其他方式登录(" + code + ")");
                                showLoginIndexDialog(activity, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            ToastUtils.show("一键登录失败，已帮您切换为其他方式登录(-2017)");
                            showLoginIndexDialog(activity, true);
                        }
                    }
                });

            } else {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "login打开短信登录页面");
                showLoginIndexDialog(activity, true);
            }

        } else if ("2".equals(loginAuth)) {
            showLoginIndexDialog(activity, true);
        } else {

            // 走其他登录方式
            showLoginDialog(activity, true);
        }
    }

    /**
     * Pushes the account/password dialog. Its back button pops it and, only when isFirstLogin is
     * true, reports a -2 cancellation, because nothing would be left on screen for the user to go
     * back to.
     */
    public synchronized void showLoginDialog(final Activity activity, final boolean isFirstLogin) {

        LoginDialog loginDialog = new LoginDialog(activity, "");
        DialogStack.getInstance().push(loginDialog, activity);
        loginDialog.setBackListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogStack.getInstance().pop(activity);
                if (isFirstLogin) {
                    mPritatixSdkUser.loginFailNotify("-2",
                            ResUtil.getString(activity, "lt_user_cancel_login_msg"), false);
                }
            }
        });
    }

    /**
     * Same back-button rule as showLoginDialog, applied to the SMS login index page. Each display
     * is also reported to the analytics helper.
     */
    public synchronized void showLoginIndexDialog(final Activity activity, final boolean isFirstLogin) {

        LoginIndexDialog indexDialog = new LoginIndexDialog(activity);
        DialogStack.getInstance().push(indexDialog, activity);
        indexDialog.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().pop(activity);
                if (isFirstLogin) {
                    mPritatixSdkUser.loginFailNotify("-2",
                            ResUtil.getString(activity, "lt_user_cancel_login_msg"), false);
                }
            }
        });

        // 上报
        ShushuLogHelper.getInstance().viewReport(activity, "短信下行登录-输入手机号", "");
    }

    /**
     * Every callback from the guest center, whatever its data, closes the center and opens guest
     * binding. The "mole" flag is read from the passed bean, but the presenter gets mUserBean.
     */
    public synchronized void showGuestCenterDialog(final Activity activity, final UserBean userBean) {

        CommonScaleDialog guestCenterDialog = CommonDialogFactory.getInstance().createGuestCenterDialog(activity,
                userBean, new Callable<Map<String, String>>() {

                    @Override
                    public void call(Map<String, String> data) {
                        try {

                            DialogStack.getInstance().pop(activity);

                            boolean isMole = "mole".equals(userBean.getGame());

                            GuestBindIdCardPresenter presenter = new GuestBindIdCardPresenter(activity, mUserBean,
                                    isMole);
                            presenter.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        DialogStack.getInstance().push(guestCenterDialog, activity);
    }

    /**
     * Shows a toast with code -2004 when no user handler is attached, so the game receives no
     * success callback in that case.
     */
    public void loginSuccessNotify(UserBean user, boolean isGuest, boolean isAutoLogin) {
        if (mPritatixSdkUser == null) {
            ToastUtils.show("登录失败，请重试(-2004)");
            return;
        }
        mPritatixSdkUser.loginSuccessNotify(user, isGuest, isAutoLogin);
    }

    /**
     * Shows a toast with code -2005 when no user handler is attached.
     */
    public void loginFailNotify(String ret, String msg, boolean isAutoLogin) {
        if (mPritatixSdkUser == null) {
            ToastUtils.show("登录失败，请重试(-2005)");
            return;
        }
        mPritatixSdkUser.loginFailNotify(ret, msg, isAutoLogin);
    }

    /**
     * A notice cached under the user's noticeId is shown without a network call. Otherwise the
     * server is asked, and a status "0" notice is shown and cached under its own id. Any other
     * outcome or exception calls callable with null so the caller's flow continues.
     */
    public void checkNotice(final Activity activity, UserBean user, final Callable callable) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "读取本地的noticeId:" + user.getNoticeId());

        String noticeStr = (String) SharedPreferencesUtil.get(activity, "lt_notice_data", user.getNoticeId(), "");

        if (!TextUtils.isEmpty(noticeStr)) {
            // The cached value is read back with Gson, so the stored toString form has to be JSON
            // that Gson can parse. A parse exception here is not caught.
            NoticeBean noticeBean = new Gson().fromJson(noticeStr, NoticeBean.class);
            if (noticeBean != null) {
                new NoticeDialog(activity, noticeBean).show(callable);
                return;
            }
        }

        CommonHttpService.getNotice(activity, user.getUsername(), new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean != null) {
                        if ("0".equals(baseBean.getStatus())) {
                            NoticeBean noticeBean = new Gson().fromJson(baseBean.getData(), NoticeBean.class);
                            if (noticeBean != null) {
                                new NoticeDialog(activity, noticeBean).show(callable);
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "保存到本地的noticeId:" + noticeBean.getNoticeId());
                                // 保存本地
                                SharedPreferencesUtil.put(activity, "lt_notice_data", noticeBean.getNoticeId(),
                                        noticeBean.toString());
                                return;
                            }
                        }
                    }
                    callable.call(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    callable.call(null);
                }
            }
        });
    }

    /**
     * Returns "" when nothing is stored for the username or the stored value decrypts to blank.
     */
    public String getMimiId(Activity activity, String username) {
        String str = PreferencesUtil.getPreferences(activity, MMID_FILE_NAME, username);
        if (PreCheck.isAnyBlank(str)) {
            return "";
        }
        String mimiId = DesUtil.decrypt(str);
        if (PreCheck.isAnyBlank(mimiId)) {
            return "";
        }
        return mimiId;
    }

    /**
     * Ignores blank usernames or ids and skips writing when encryption returns blank. An existing
     * value for the username is overwritten.
     */
    public void saveMimiId(Activity activity, String username, String mimiId) {
        if (PreCheck.isAnyBlank(username, mimiId)) {
            return;
        }
        String str = DesUtil.encrypt(mimiId);
        if (!PreCheck.isAnyBlank(str)) {
            PreferencesUtil.savePreferences(activity, MMID_FILE_NAME, username, str);
        }
    }

    /**
     * Oversea mode needs both global oversea support and the channel's supportOversea set to "1".
     * It then loads countries before the default country, which the name lookup depends on, and
     * returns early without setting retry counts. Otherwise retry values are copied with
     * String.valueOf, so a missing key becomes the text "null".
     */
    public void getPritatixConfig(Activity activity) {
        try {
            Map<String, Object> pritatix = SdkConfigManager.getInstance().getChannelConfig("pritatix");
            if (SdkConfigManager.getInstance().isSupportOversea() && pritatix != null && pritatix.size() > 0) {
                // A non-string value throws ClassCastException, which is caught below.
                // setSupportOversea(false) is then skipped, so the earlier setting stays.
                String supportOversea = (String) pritatix.get("supportOversea");
                if (!PreCheck.isAnyBlank(supportOversea)) {
                    if ("1".equals(supportOversea)) {
                        setSupportOversea(true);
                        setCountryBeanList(activity);
                        setDefaultCountry(activity);
                        return;
                    }
                }
            }
            setSupportOversea(false);
            if (pritatix != null && pritatix.size() > 0) {
                SdkConfigManager.getInstance().setLoginRetry(String.valueOf(pritatix.get("loginRetry")));
                SdkConfigManager.getInstance().setPayRetry(String.valueOf(pritatix.get("payRetry")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<CountryBean> getCountryBeanList() {
        return mCountryBeanList;
    }

    /**
     * An area.json in the app's files directory takes precedence over the copy bundled in assets.
     * If parsing fails, the previous list is kept.
     */
    public void setCountryBeanList(Activity activity) {
        try {
            String txt;
            String areaFileName = "area.json";
            File file = new File(activity.getFilesDir().getAbsolutePath() + "/" + areaFileName);
            if (file.exists()) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "读取本地目录的国家列表文件");
                FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath());
                txt = FileUtil.readAssetsTxt(fileInputStream);
            } else {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "读取assets下默认的国家列表文件");
                txt = FileUtil.readJsonFile(areaFileName, activity);
            }

            mCountryBeanList = new Gson().fromJson(txt, new TypeToken<List<CountryBean>>() {
            }.getType());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CountryBean getDefaultCountry() {
        return mDefaultCountry;
    }

    public void setDefaultCountry(CountryBean defaultCountry) {
        this.mDefaultCountry = defaultCountry;
    }

    /**
     * Looks up the display name for the saved area code in mCountryBeanList, so it must run after
     * setCountryBeanList. With no saved area or on any exception, it falls back to code 86 with
     * the mainland name.
     */
    public void setDefaultCountry(Activity activity) {
        try {
            String area = (String) SharedPreferencesUtil.get(activity, DEFAULT_COUNTRY_KEY, "");
            if (PreCheck.isAnyBlank(area)) {
                mDefaultCountry = new CountryBean(DEFAULT_COUNTRY_CHINA, CHINA);
                return;
            }
            String name = getCountryNameByArea(area);
            mDefaultCountry = new CountryBean(area, name);
        } catch (Exception e) {
            e.printStackTrace();
            mDefaultCountry = new CountryBean(DEFAULT_COUNTRY_CHINA, CHINA);
        }
    }

    public boolean isSupportOversea() {
        return supportOversea;
    }

    public void setSupportOversea(boolean supportOversea) {
        this.supportOversea = supportOversea;
    }

    public void saveDefaultCountryArea(Activity activity, String area) {
        try {
            SharedPreferencesUtil.put(activity, DEFAULT_COUNTRY_KEY, area);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name of the first country whose area equals the argument. An unknown code, or a
     * list not yet loaded, still returns CHINA. area must not be null.
     */
    public String getCountryNameByArea(String area) {
        List<CountryBean> list = getCountryBeanList();
        String name = CHINA;
        if (list != null && !list.isEmpty()) {
            for (CountryBean bean : list) {
                if (area.equals(bean.getArea())) {
                    name = bean.getName();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Routes a login response by its integer status. Null is reported with -3. A non-numeric
     * status or any thrown exception is reported with -4. Statuses 0 and 9 are successes; the
     * listed special statuses get their own handlers; every other status goes to resultFail.
     */
    public void handleLoginResult(final Activity activity, BaseBean baseBean, UserBean reqBean, String loginType) {
        try {
            if (baseBean == null) {
                String msg = ResUtil.getString(activity, "lt_login_error_msg") + "：-3";
                dealLoginFail(activity, msg, loginType);
                return;
            }

            int code = Integer.parseInt(baseBean.getStatus());
            if (code == 0 || code == 9) {
                resultSuccess(activity, baseBean, code, reqBean, loginType);
                return;
            }

            // Shows the server message and then opens the account/password dialog. Unlike the
            // other branches, this one reports nothing to the user handler.
            if (code == 10004) {
                final CustomAlertDialog builder = new CustomAlertDialog(activity);
                builder.setTitle("温馨提示");
                builder.setCancelable(false);
                builder.setMessage(baseBean.getMessage());
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        builder.dismiss();
                        // 进登录页面
                        DialogStack.getInstance().push(new LoginDialog(activity, ""), activity);
                    }
                });
                builder.create().show();
                return;
            }

            if (code == 70027) {
                // 家长监护
                parentInfo(activity, baseBean, reqBean, loginType);
                return;
            }

            if (code == 10026) { // 游戏需要进行人脸识别验证
                faceAuth(activity, baseBean, reqBean, loginType);
                return;
            }

            if (code == 10019) { // 付费登录提示
                payLogin(activity, baseBean, reqBean, loginType);
                return;
            }

            // Clears every dialog and restarts from the login home so the upgraded account signs
            // in again.
            if (code == 10024) { // 升级成功，重新登录
                DialogStack.getInstance().clear();
                showLoginHome(activity);
                ToastUtils.show("升级成功，请重新登录");
                return;
            }

            // 防沉迷
            if (code == 20025) {
                dealNotAdult(activity, code, baseBean.getMessage(), loginType);
                return;
            }

            // 账号封停
            if (code == 10003) {
                dealAccountBan(activity, code, baseBean.getMessage(), loginType);
                return;
            }

            resultFail(activity, reqBean, baseBean, loginType, code);

        } catch (Exception e) {
            String msg = ResUtil.getString(activity, "lt_login_error_msg") + "：-4";
            dealLoginFail(activity, msg, loginType);
            e.printStackTrace();
        }
    }

    /**
     * For automatic login (CHECK_LOGIN), the ban dialog offers two choices: confirm reports the
     * ban code as a login failure, and the other button logs out and reopens the login home. For
     * other login types a single button just closes the dialog and leaves the user on the login
     * pages.
     */
    private void dealAccountBan(final Activity activity, final int code, String msg, String loginType) {
        try {

            ShushuLogHelper.getInstance().loginReport(activity, "登录失败", msg + ":" + loginType);
            SdkConfigManager.getInstance().loginErrorLog(activity, msg);

            final CommonDialog dialog = new CommonDialog(activity);
            dialog.setTitle("温馨提示");
            dialog.setMessage(msg);
            if (LoginType.CHECK_LOGIN.getType().equals(loginType)) {
                dialog.setPositiveListener("确定", new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogStack.getInstance().pop(activity);
                        ShushuLogHelper.getInstance().clickReport(activity, "确定");

                        mPritatixSdkUser.loginFailNotify(String.valueOf(code), msg, false);
                    }
                });

                dialog.setNegativeListener("退出雷霆账号", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogStack.getInstance().pop(activity);

                                ShushuLogHelper.getInstance().clickReport(activity, "退出雷霆账号");

                                // 走登出逻辑
                                userLogout(activity);
                                showLoginHome(activity);
                            }
                        });
            } else {
                dialog.setSingleListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogStack.getInstance().pop(activity);
                        ShushuLogHelper.getInstance().clickReport(activity, "确定");
                    }
                });
            }
            DialogStack.getInstance().push(dialog, activity);

            // 上报
            ShushuLogHelper.getInstance().viewReport(activity, "封停账号登录提示", "");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("登录失败，请重试(-2002)");
        }
    }

    /**
     * Same structure as dealAccountBan for the anti-addiction restriction, with its own report
     * label and fallback code -2003.
     */
    private void dealNotAdult(final Activity activity, final int code, String msg, String loginType) {
        try {
            ShushuLogHelper.getInstance().loginReport(activity, "防沉迷提示", msg + ":" + loginType);
            SdkConfigManager.getInstance().loginErrorLog(activity, msg);
            final CommonDialog dialog = new CommonDialog(activity);
            dialog.setTitle("温馨提示");
            dialog.setMessage(msg);
            if (LoginType.CHECK_LOGIN.getType().equals(loginType)) {
                dialog.setPositiveListener("确定", new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogStack.getInstance().pop(activity);
                        ShushuLogHelper.getInstance().clickReport(activity, "确定");
                        mPritatixSdkUser.loginFailNotify(String.valueOf(code), msg, false);
                    }
                });

                dialog.setNegativeListener("退出雷霆账号", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogStack.getInstance().pop(activity);
                                ShushuLogHelper.getInstance().clickReport(activity, "退出雷霆账号");
                                // 走登出逻辑
                                userLogout(activity);
                                showLoginHome(activity);
                            }
                        });
            } else {
                dialog.setSingleListener("确定", new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogStack.getInstance().pop(activity);
                        ShushuLogHelper.getInstance().clickReport(activity, "确定");
                    }
                });
            }
            DialogStack.getInstance().push(dialog, activity);

            ShushuLogHelper.getInstance().viewReport(activity, "未成年登录受限提示", "");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("登录失败，请重试(-2003)");
        }
    }

    /**
     * Status 0 is stored on the account as "1", while status 9 keeps "9". A response that cannot
     * be parsed is reported as -4 before any logging.
     */
    private void resultSuccess(Activity activity, BaseBean baseBean, int code, UserBean reqBean, String loginType) {

        UserBean resultBean = parseUserBean(activity, baseBean, reqBean);

        if (resultBean == null) {
            String msg = ResUtil.getString(activity, "lt_login_error_msg") + "：-4";
            dealLoginFail(activity, msg, loginType);
            return;
        }

        if (code == 0) {
            resultBean.setStatus("1");
        } else {
            resultBean.setStatus(String.valueOf(code));
        }

        try {
            // 按登录方式记录首登日志
            if (LoginType.USER_PWD_LOGIN.getType().equals(loginType)) {
                // For username/password logins, the area between the first "(" and the first ")"
                // is saved as the default country; "user(852)" saves "852". A name without that
                // pattern saves 86. A malformed bracket throws and is swallowed by the surrounding
                // try.
                String name = resultBean.getUsername();
                if (name.contains("(")) {
                    saveDefaultCountryArea(
                            activity, name.substring(name.indexOf("(") + 1, name.indexOf(")")));
                } else {
                    saveDefaultCountryArea(activity, DEFAULT_COUNTRY_CHINA);
                }
                SdkConfigManager.getInstance().firstLoginLog(activity, "10");
            } else if (LoginType.MT_CODE_LOGIN.getType().equals(loginType)) {
                SdkConfigManager.getInstance().firstLoginLog(activity, "9");
            } else if (LoginType.MO_CODE_LOGIN.getType().equals(loginType)) {
                SdkConfigManager.getInstance().firstLoginLog(activity, "16");
            } else if (LoginType.ONCLICK_LOGIN.getType().equals(loginType)) {
                SdkConfigManager.getInstance().firstLoginLog(activity, "15");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 游客注册成功
        if (LoginType.GUEST_REG.getType().equals(loginType)) {
            resultBean.setIsFast("1");
            resultBean.setIsSetPwd(1);
            saveGuestUser(resultBean);
        }

        dealLoginSuccess(activity, loginType, resultBean);
    }

    /**
     * Shows the guardian dialog. Entering the game completes login with status "1"; declining
     * returns to the login home. Anti-addiction events 13 and 14 are logged when the dialog is
     * shown and when the game is entered.
     */
    private void parentInfo(Activity activity, BaseBean baseBean, UserBean reqBean, String loginType) {
        UserBean resultBean = parseUserBean(activity, baseBean, reqBean);
        if (resultBean == null) {
            String msg = ResUtil.getString(activity, "lt_login_error_msg") + "：-4";
            dealLoginFail(activity, msg, loginType);
            return;
        }

        // 家长监护
        final CommonScaleDialog dialog = CommonDialogFactory.getInstance().createParentTipDialog(activity, resultBean,
                new Callable<Boolean>() {

                    @Override
                    public void call(Boolean enterGame) {

                        if (enterGame) {

                            resultBean.setStatus("1");
                            dealLoginSuccess(activity, loginType, resultBean);

                            // 防沉迷上报
                            SdkConfigManager.getInstance().logmonitorVerified(activity, "14");

                        } else {
                            showLoginHome(activity);
                        }
                    }
                });
        DialogStack.getInstance().push(dialog, activity);
        // 防沉迷上报
        SdkConfigManager.getInstance().logmonitorVerified(activity, "13");

        // 上报
        ShushuLogHelper.getInstance().viewReport(activity, "家长监护提示", "");
    }

    /**
     * The account is treated as a guest when its name equals the stored guest name or isFast is
     * "1". Only a CHECK_LOGIN request is passed on as an automatic login.
     */
    private void payLogin(Activity activity, BaseBean baseBean, UserBean reqBean, String loginType) {
        UserBean resultBean = parseUserBean(activity, baseBean, reqBean);
        if (resultBean == null) {
            String msg = ResUtil.getString(activity, "lt_login_error_msg") + "：-4";
            dealLoginFail(activity, msg, loginType);
            return;
        }

        boolean isAutoLogin = false;
        if (LoginType.CHECK_LOGIN.getType().equals(loginType)) {
            isAutoLogin = true;
        }

        if (resultBean.getUsername().equals(getGuestUserName()) || "1".equals(resultBean.getIsFast())) {
            // 游客注册、游客升级
            remindPayLogin(activity, resultBean, baseBean.getMessage(), isAutoLogin, true);
        } else {
            remindPayLogin(activity, resultBean, baseBean.getMessage(), isAutoLogin, false);
        }
    }

    /**
     * Runs face verification with the server-provided strategy and texts. The callback value's
     * string form must be JSON with "status" and "message"; anything else fails with code -23.
     */
    private void faceAuth(Activity activity, BaseBean baseBean, UserBean reqBean, String loginType) {
        UserBean resultBean = parseUserBean(activity, baseBean, reqBean);
        if (resultBean == null) {
            String msg = ResUtil.getString(activity, "lt_login_error_msg") + "：-4";
            dealLoginFail(activity, msg, loginType);
            return;
        }

        // 防沉迷上报
        SdkConfigManager.getInstance().logmonitorVerified(activity, "6");

        FaceAuthHelper.loginFaceAuth(activity, resultBean.getUid(), resultBean.getSid(),
                resultBean.getFaceStrategy(), resultBean.getFaceTitle(), resultBean.getFaceContent(),
                new Callable<Object>() {
                    @Override
                    public void call(Object o) {
                        try {
                            JSONObject object = new JSONObject(String.valueOf(o));
                            String status = object.getString("status");
                            // Status "0" replaces the token with the returned message before
                            // completing login. "cancel" under strategy "1", the prompt-only mode,
                            // also completes login but keeps the original token.
                            if ("0".equals(status)) {
                                String result = object.getString("message");
                                resultBean.setToken(result);
                                resultBean.setStatus("1");
                                dealLoginSuccess(activity, loginType, resultBean);

                                // 防沉迷上报
                                SdkConfigManager.getInstance().logmonitorVerified(activity, "7");
                            } else {
                                String msg = object.getString("message");
                                if ("cancel".equals(status) && "1".equals(resultBean.getFaceStrategy())) {
                                    // 提示模式点击取消登录成功
                                    resultBean.setStatus("1");
                                    dealLoginSuccess(activity, loginType, resultBean);
                                } else {
                                    dealLoginFail(activity, msg, loginType);
                                }
                            }
                        } catch (Exception e) {
                            String msg = "由于您未完成人脸认证，当前的操作失败，请重新尝试:-23";
                            dealLoginFail(activity, msg, loginType);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds the account from the response data, then overrides the username with the request's
     * non-blank one. A non-blank request password is copied and marks the password as set, and any
     * mmid is stored against the final username. Any exception returns null, which callers report
     * as -4.
     */
    private UserBean parseUserBean(Activity activity, BaseBean baseBean, UserBean reqBean) {

        try {
            UserBean resultBean = new Gson().fromJson(baseBean.getData(), UserBean.class);

            if (resultBean == null) {
                return null;
            }

            if (reqBean != null && !PreCheck.isAnyBlank(reqBean.getUsername())) {
                resultBean.setUsername(reqBean.getUsername());
            }

            if (reqBean != null && !PreCheck.isAnyBlank(reqBean.getUserpwd())) {
                resultBean.setUserpwd(reqBean.getUserpwd());
                resultBean.setIsSetPwd(1);
            }

            if (!PreCheck.isAnyBlank(resultBean.getMmid())) {
                saveMimiId(activity, resultBean.getUsername(), resultBean.getMmid());
            }

            return resultBean;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * A failed one-tap login only shows a toast and switches to SMS login, without logging. Other
     * failures are logged first. Status 10001 also deletes the requested account from saved
     * history.
     */
    private void resultFail(Activity activity, UserBean reqBean, BaseBean baseBean, String loginType, int code) {
        String msg = baseBean.getMessage();
        if (PreCheck.isAnyBlankOrNull(msg)) {
            msg = "登录失败";
        }

        if (LoginType.ONCLICK_LOGIN.getType().equals(loginType)) {
            ToastUtils.show(msg + "，已帮您切换为其他方式登录（" + code + "）");
            showLoginIndexDialog(activity, false);
            return;
        }

        ShushuLogHelper.getInstance().loginReport(activity, "登录失败", msg + ":" + loginType);
        SdkConfigManager.getInstance().loginErrorLog(activity, msg);
        if (code == 10001) {
            if (reqBean != null && !PreCheck.isAnyBlankOrNull(reqBean.getUsername())) {
                deleteByUsername(activity, reqBean.getUsername());
            }
        }

        // A failed automatic login logs the user out unless the message is the network-busy text,
        // so a temporary network error keeps the saved session for a later retry.
        if (LoginType.CHECK_LOGIN.getType().equals(loginType)) {
            ToastUtils.show(msg);
            if (!msg.contains("您当前网络不佳，请稍后再试")) {
                userLogout(activity);
            }
            showLoginHome(activity);
            return;
        }

        // INSIDE_LOGIN comes from autoLoginByPwd after a password change. Whatever the server
        // said, the user is told to log in again and gets the SMS login page.
        if (LoginType.INSIDE_LOGIN.getType().equals(loginType)) {
            ToastUtils.show("密码设置成功，请重新登录");
            showLoginIndexDialog(activity, true);
            return;
        }

        ToastUtils.show(msg);
    }

    /**
     * Failure path for errors without a usable response. It follows resultFail's CHECK_LOGIN and
     * INSIDE_LOGIN rules and adds a fixed prompt for REAL_NAME_CHECK_LOGIN.
     */
    private void dealLoginFail(Activity activity, String msg, String loginType) {

        ShushuLogHelper.getInstance().loginReport(activity, "登录失败", msg + ":" + loginType);
        SdkConfigManager.getInstance().loginErrorLog(activity, msg);

        if (LoginType.CHECK_LOGIN.getType().equals(loginType)) {
            ToastUtils.show(msg);
            if (!msg.contains("您当前网络不佳，请稍后再试")) {
                userLogout(activity);
            }
            showLoginHome(activity);
            return;
        }

        if (LoginType.INSIDE_LOGIN.getType().equals(loginType)) {
            ToastUtils.show("密码设置成功，请重新登录");
            showLoginIndexDialog(activity, true);
            return;
        }

        if (LoginType.REAL_NAME_CHECK_LOGIN.getType().equals(loginType)) {
            ToastUtils.show("实名认证成功，请重新登录");
            showLoginIndexDialog(activity, true);
            return;
        }

        ToastUtils.show(msg);
    }

    /**
     * Only GUEST_REG counts as a guest login, and only CHECK_LOGIN counts as automatic. Policy
     * reporting is skipped for automatic logins and for INSIDE_LOGIN.
     */
    private void dealLoginSuccess(Activity activity, String loginType, UserBean userBean) {
        boolean isGuest = LoginType.GUEST_REG.getType().equals(loginType);
        boolean isAutoLogin = LoginType.CHECK_LOGIN.getType().equals(loginType);
        if (!LoginType.CHECK_LOGIN.getType().equals(loginType)
                && !LoginType.INSIDE_LOGIN.getType().equals(loginType)) {
            reportPolicyLog(activity, userBean);
        }
        loginSuccessNotify(userBean, isGuest, isAutoLogin);
    }

    public boolean isHasFaceAuth() {
        return mHasFaceAuth;
    }

    public void setHasFaceAuth(Activity activity) {
        mHasFaceAuth = FaceAuthHelper.hasFaceAuth(activity);
    }

    /**
     * Stores the login uid and sid in the config, then reports consent to privacy, license and
     * annex policies for this sid. Each is flagged under its type name plus sid plus version code,
     * so sid "s1" with privacy version "3" uses "privacys13", and a new version code triggers a
     * new report.
     */
    private void reportPolicyLog(Activity activity, UserBean resultUser) {
        try {
            SdkConfigManager.getInstance().setLoginUid(resultUser.getUid() + "");
            SdkConfigManager.getInstance().setLoginSid(activity, resultUser.getSid() + "");

            String game = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            String channelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);

            final List<PolicyReportTypeItemBean> beans = new ArrayList<>();
            String privacyVersionCode = (String) SharedPreferencesUtil.get(activity, "privacy_version_code", "0");
            String licenseVersionCode = (String) SharedPreferencesUtil.get(activity, "license_version_code", "0");
            String annexVersionCode = (String) SharedPreferencesUtil.get(activity,
                    "policy_permission_version_code", "0");
            String privacyMD5 = (String) SharedPreferencesUtil.get(activity, "policy_privacy_md5", "");
            String licenseMD5 = (String) SharedPreferencesUtil.get(activity, "policy_license_md5", "");
            String annexMD5 = (String) SharedPreferencesUtil.get(activity, "policy_privacy_annex_md5", "");
            final String sid = resultUser.getSid();

            final boolean isPrivacyReport = (Boolean) SharedPreferencesUtil.get(activity,
                    "privacy" + sid + privacyVersionCode, false);
            final boolean isLicenseReport = (Boolean) SharedPreferencesUtil.get(activity,
                    "license" + sid + licenseVersionCode, false);
            final boolean isAnnexReport = (Boolean) SharedPreferencesUtil.get(activity,
                    "annex" + sid + annexVersionCode,false);

            BaseUtil.logErrorMsg(ConstantUtil.TAG, "reportPolicyLog: isPrivacyReport=" + isPrivacyReport + " ,"
                    + "isLicenseReport=" + isLicenseReport + " ,isAnnexReport=" + isAnnexReport);

            // If any of the three flags is missing, all three items (types 0, 2 and 5) are sent
            // again together with their stored MD5 values.
            if (!isPrivacyReport || !isLicenseReport || !isAnnexReport) {
                beans.add(new PolicyReportTypeItemBean(0, privacyMD5));
                beans.add(new PolicyReportTypeItemBean(2, licenseMD5));
                beans.add(new PolicyReportTypeItemBean(5, annexMD5));
            }

            if (beans.size() > 0) {
                String url = PolicyReportUtil.POLICY_REPORT_URL_XIEYI + "/api/policy/report";
                final Map params = PolicyReportUtil.getPolicyReportParams(activity, game, channelNo,
                        0, resultUser, beans);
                if (params == null || params.size() <= 0) {
                    return;
                }

                final String post = new Gson().toJson(params);

                PolicyReportUtil.getInstance().report(activity, url, post, new Callable<String>() {
                    @Override
                    public void call(String callRep) {
                        // Only a reply containing "success" marks all three flags. A blank or
                        // other reply hands the payload to setFailLoginDatas and leaves the flags
                        // unset, so the next login reports again.
                        if (PreCheck.isAnyBlank(callRep) || !callRep.contains("success")) {
                            PolicyReportUtil.getInstance().setFailLoginDatas(activity, post);
                            return;
                        }

                        SharedPreferencesUtil.put(activity, "privacy" + sid + privacyVersionCode, true);
                        SharedPreferencesUtil.put(activity, "license" + sid + licenseVersionCode, true);
                        SharedPreferencesUtil.put(activity, "annex" + sid + annexVersionCode, true);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
