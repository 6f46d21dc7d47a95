/*
 * Shows one NoticeBean in its own CustomScaleDialog. The view listener is attached in show rather
 * than in the constructor because it needs the callable. It fills the title and content and wires
 * the close button. A view report with the notice id is logged right after show is requested.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.NoticeBean;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;

/**
 * The game's notice after login, on its own (not on the DialogStack). Closing it calls the
 * callable with null.
 */
public class NoticeDialog {
    private final Activity mActivity;
    private final NoticeBean mNoticeBean;
    private final CustomScaleDialog mDialog;

    public NoticeDialog(Activity activity, NoticeBean noticeBean) {
        mActivity = activity;
        mNoticeBean = noticeBean;
        mDialog = CustomScaleDialog.newInstance(activity, 0);
        mDialog.setLayoutRatio(0.85f, 0.6f, 0.6f, 0.8f);
        mDialog.setContentView("lt_notice_dialog", true);
        mDialog.setCancelable(false);
    }

    /**
     * Raw Callable, so any callable type fits; null is allowed and then closing only dismisses.
     */
    public void show(final Callable callable) {
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int layoutFor) {
                ((TextView) view.findViewById(ResUtil.getId(mActivity, "lt_tv_notice_title"))).setText(mNoticeBean.getTitle());
                ((TextView) view.findViewById(ResUtil.getId(mActivity, "lt_tv_notice_content"))).setText(mNoticeBean.getContent());
                view.findViewById(ResUtil.getId(mActivity, "lt_btn_notice_close")).setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShushuLogHelper.getInstance().clickReport(mActivity, "关闭公告");
                        // Dismissed before the callable runs.
                        mDialog.dismiss();
                        if (callable != null) {
                            callable.call(null);
                        }
                    }
                }));
            }
        });
        mDialog.show(mActivity);
        // Logged once per show call, with the notice's id.
        ShushuLogHelper.getInstance().viewReport(mActivity, "公告", mNoticeBean.getNoticeId());
    }
}
