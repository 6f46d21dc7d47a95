/*
 * A one-click phone-number login dialog that implements IDialog by wrapping a non-cancelable
 * CustomScaleDialog. The constructor sets the layout and defers view wiring to initViewAction,
 * which runs once the content view is created. The carrier code picks the slogan, the terms label
 * and the terms page to open. Choices reach the caller as the strings "close", "oneClick" and
 * "otherWay" through mCallable, and taps are also logged through ShushuLogHelper. One-click login
 * stays blocked until the agreement toggle, which starts unchecked, is on. show, hide, display and
 * dismiss delegate to the wrapped dialog.
 */
package com.pritatix.sdk.plug.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.dialog.IDialog;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;
import com.pritatix.sdk.view.PrivacyPolicyDialog;

public class JiyanLoginDialog implements IDialog {
    private String mIDialogName = "JiyanLoginDialog";

    private String mPhoneNum;
    private String mCarrier; // 运营商 telecom 电信 | unicom 联通 | mobile 移动
    private Callable mCallable;
    private Activity mActivity;

    private CustomScaleDialog mDialog;
    /**
     * Written only by the agreement icon's handler and read by the one-click handler. It starts
     * false, so the user must tick the box before login.
     */
    private Boolean mIsAgreement = false;

    public JiyanLoginDialog(Activity activity,
                            String phoneNum,
                            String carrier,
                            Callable callable){
        mActivity = activity;
        mPhoneNum = phoneNum;
        mCarrier = carrier;
        mCallable = callable;

        mDialog = CustomScaleDialog.newInstance(mActivity, 0);
        mDialog.setLayoutRatio(-1.0F, -1.0F, -1.0F, -1.0F);
        mDialog.setContentView("lt_jiyan_login_dialog", false);
        mDialog.setCancelable(false);
        // Views exist only after the content is created, so all lookups and listeners are set in
        // this callback, not in the constructor.
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int index) {
                initViewAction(view, index);
            }
        });
    }

    @Override
    public void show() {
        if (mDialog != null){
            mDialog.show(mActivity);
        }
    }

    private void initViewAction(View contentView, int index){
        // The lookups and handlers below use the activity held by the wrapped dialog, captured as
        // final so the anonymous listeners can reach it.
        final Activity activity = mDialog.getActivity();
        //找控件id
        final int closeBtnId = ResUtil.getResId(activity, "id", "lt_iv_dialog_close");
        final int jiyanPhoneNumId = ResUtil.getResId(activity, "id", "jiyan_phone_num");
        int protocolId = ResUtil.getResId(activity, "id", "protocol_text");
        int privacyNoticeId = ResUtil.getResId(activity, "id", "privacy_policy_text");
        int carrierPrivacyNoticeId = ResUtil.getResId(activity, "id", "carrier_privacy_policy_text");
        int oneClickButtonId = ResUtil.getResId(activity, "id", "btn_one_click_login");
        int otherLoginVerifyId = ResUtil.getResId(activity, "id", "other_way_login");
        final int imageAgreementIconId = ResUtil.getResId(activity, "id", "agreement_btn");
        int jiyanSloganId = ResUtil.getResId(activity, "id", "jiyan_slogan");

        //找控件
        ImageView closeBtn = contentView.findViewById(closeBtnId);
        TextView phoneTv = contentView.findViewById(jiyanPhoneNumId);
        TextView protocol = contentView.findViewById(protocolId);
        TextView privacyNotice = contentView.findViewById(privacyNoticeId);
        TextView carrierPrivacyNotice = contentView.findViewById(carrierPrivacyNoticeId);
        TextView jiyanSlogan = contentView.findViewById(jiyanSloganId);
        // An unknown or null carrier gets a generic slogan and keeps the layout's own terms label
        // text.
        if ("telecom".equals(mCarrier)) {
            jiyanSlogan.setText("中国电信提供认证服务");
            carrierPrivacyNotice.setText("《中国电信认证服务条款》");
        } else if ("unicom".equals(mCarrier)) {
            jiyanSlogan.setText("中国联通提供认证服务");
            carrierPrivacyNotice.setText("《中国联通认证服务条款》");
        } else if ("mobile".equals(mCarrier)) {
            jiyanSlogan.setText("中国移动提供认证服务");
            carrierPrivacyNotice.setText("《中国移动认证服务协议》");
        } else {
            jiyanSlogan.setText("运营商提供认证服务");
        }
        Button oneClickButton = contentView.findViewById(oneClickButtonId);
        TextView otherLoginVerify = contentView.findViewById(otherLoginVerifyId);
        setUnderline(otherLoginVerify);
        final ImageView imageAgreementIcon = contentView.findViewById(imageAgreementIconId);

        phoneTv.setText(mPhoneNum);

        //设置事件
        closeBtn.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogStack.getInstance().clear();
                if(mCallable != null){
                    mCallable.call("close");
                }
                ShushuLogHelper.getInstance().clickReport(activity, "关闭");
            }
        }));

        protocol.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two policy dialogs differ only in their third constructor flag and the
                // number passed to show.
                new PrivacyPolicyDialog(activity, false, false).show(3, null);
                ShushuLogHelper.getInstance().clickReport(activity, "用户协议");
            }
        }));

        privacyNotice.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PrivacyPolicyDialog(activity, false, true).show(1, null);
                ShushuLogHelper.getInstance().clickReport(activity, "隐私政策");
            }
        }));

        carrierPrivacyNotice.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first assignment is also the default, so an unknown carrier opens the same
                // page as "mobile".
                String carrierPrivacyUrl = "https://wap.cmpassport.com/resources/html/contract.html";
                if ("telecom".equals(mCarrier)) {
                    carrierPrivacyUrl = "https://e.189.cn/sdk/agreement/detail.do?hidetop=true";
                } else if ("unicom".equals(mCarrier)) {
                    carrierPrivacyUrl = "https://opencloud.wostore.cn/authz/resource/html/disclaimer" +
                            ".html?fromsdk=true";
                } else if ("mobile".equals(mCarrier)) {
                    carrierPrivacyUrl = "https://wap.cmpassport.com/resources/html/contract.html";
                }
                try{
                    Uri uri = Uri.parse(carrierPrivacyUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
                ShushuLogHelper.getInstance().clickReport(activity, "运营商服务与隐私协议");
            }
        }));

        // Unlike the other controls, this handler is not wrapped in ClickProxy. Each tap flips the
        // flag and swaps the icon to the matching dark-mode-aware mipmap.
        imageAgreementIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsAgreement){
                    imageAgreementIcon.setImageResource(
                            ResUtil.getMipmapIdWithDark(activity, "lt_ic_check_normal"));
                    mIsAgreement = false;
                    ShushuLogHelper.getInstance().clickReport(activity, "取消同意隐私政策和用户协议");
                }
                else{
                    imageAgreementIcon.setImageResource(
                            ResUtil.getMipmapIdWithDark(activity, "lt_ic_check_click"));
                    mIsAgreement = true;
                    ShushuLogHelper.getInstance().clickReport(activity, "同意隐私政策和用户协议");
                }
            }
        });

        oneClickButton.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is logged before the agreement check, so it is recorded even when login
                // is refused.
                ShushuLogHelper.getInstance().clickReport(activity, "一键登录");
                // When the box is unticked, the user gets a toast and the caller is not notified.
                if(!mIsAgreement){
                    Toast.makeText(activity, "请勾选同意用户协议及隐私政策", Toast.LENGTH_SHORT).show();
                }else{
                    if(mCallable != null){
                        mCallable.call("oneClick");
                    }
                }
            }
        }));

        otherLoginVerify.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller is told "otherWay", but this handler does not dismiss or clear the
                // dialog itself.
                if(mCallable != null){
                    mCallable.call("otherWay");
                }
                ShushuLogHelper.getInstance().clickReport(activity, "其他方式登录");
            }
        }));
    }

    private void setUnderline(TextView textView) {
        // setFlags replaces every existing paint flag with underline alone, so anti-aliasing has
        // to be switched back on in the next line.
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);
    }

    @Override
    public void dismiss() {
        if (mDialog != null){
            mDialog.dismiss();
        }
    }

    @Override
    public void hide() {
        // Skips the call when the dialog is already hidden; display has no such check.
        if (mDialog != null && !mDialog.isHidden()){
            mDialog.hide();
        }
    }

    @Override
    public void display() {
        if (mDialog != null){
            mDialog.display();
        }
    }

    @Override
    public void setIDialogName(String name) {
        mIDialogName = name;
    }

    @Override
    public String getIDialogName() {
        return mIDialogName;
    }
}
