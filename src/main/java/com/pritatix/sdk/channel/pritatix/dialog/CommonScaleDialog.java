/*
 * Wraps one CustomScaleDialog in a reusable frame. The constructor asks the wrapped dialog to call
 * initFrame when its view is created. initFrame finds the title, back icon and submit button,
 * wires their clicks, then inflates the sub layout and hands it to the subclass listener. Setters
 * only store values and call refreshFrame, which copies them to the views once they exist, so
 * title, back type and submit text take effect whether they are set before or after the frame is
 * built. Subclasses configure everything in their constructors and may use startCodeTimer for a
 * resend countdown, which dismiss cancels.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.dialog.IDialog;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;

/**
 * Base of the channel's dialogs: a common frame (title, back or close icon, submit button) with a
 * sub layout inflated into it on show. Every setter may be called before or after show.
 */
public class CommonScaleDialog implements IDialog {

    /**
     * Lets a subclass fill in its own sub layout; initFrame calls it once per build with the
     * inflated sub view and the type given to setSubContentView.
     */
    public interface IOnCreateSubViewListener {
        void setSubViewAction(View view, int type);
    }

    /** No back icon. */
    public static final int BACK_NONE = 0;
    /** A back arrow. */
    public static final int BACK_ARROW = 1;
    /** A close cross. */
    public static final int BACK_CLOSE = 2;

    protected Activity mActivity;
    /**
     * Created in the constructor and final, so show, hide, display and dismiss all act on the same
     * wrapped dialog.
     */
    private final CustomScaleDialog mDialog;
    /**
     * Defaults to the runtime class's simple name, so each subclass, such as LoginDialog, gets its
     * own name unless setIDialogName replaces it.
     */
    private String mIDialogName = getClass().getSimpleName();
    /**
     * These three are read inside initFrame, so they must be set before the frame is built; a
     * later setSubContentView does not re-inflate, though mShowSubmit is applied again on the next
     * refreshFrame.
     */
    private String mSubLayout;
    private boolean mShowSubmit;
    private int mSubType;
    private IOnCreateSubViewListener mSubViewListener;
    private String mTitle = "";
    private int mBackType = BACK_NONE;
    private View.OnClickListener mBackListener;
    private String mSubmitText = "";
    private View.OnClickListener mSubmitListener;
    /**
     * The three frame views stay null until initFrame runs.
     */
    private TextView mTitleView;
    private ImageView mBackView;
    private Button mSubmitButton;
    /**
     * Kept so a second startCodeTimer, or dismiss, can cancel the countdown that is running.
     */
    private CountDownTimer mCodeTimer;

    public CommonScaleDialog(Activity activity) {
        mActivity = activity;
        mDialog = CustomScaleDialog.newInstance(activity, 1);
        mDialog.setLayoutRatio(0.85f, -1f, 0.5f, -1f);
        mDialog.setContentView("lt_common_scale_dialog", true);
        mDialog.setCancelable(false);
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int layoutFor) {
                // Every view reference of the frame is set here, when the wrapped dialog reports
                // its view as created.
                initFrame(view);
            }
        });
    }

    /**
     * @param layoutName the sub layout
     * @param showSubmit whether the frame's submit button shows
     * @param type       handed back to the IOnCreateSubViewListener
     */
    public void setSubContentView(String layoutName, boolean showSubmit, int type) {
        // Only stored; nothing is refreshed here.
        mSubLayout = layoutName;
        mShowSubmit = showSubmit;
        mSubType = type;
    }

    public void setOnCreateSubViewListener(IOnCreateSubViewListener listener) {
        mSubViewListener = listener;
    }

    public void setLtTitle(String title) {
        mTitle = title == null ? "" : title;
        refreshFrame();
    }

    /**
     * @param backType BACK_NONE, BACK_ARROW or BACK_CLOSE
     */
    public void setBackType(int backType) {
        mBackType = backType;
        refreshFrame();
    }

    /**
     * Without a listener the back icon pops the DialogStack.
     */
    public void setBackListener(View.OnClickListener listener) {
        mBackListener = listener;
    }

    public void setSubmitText(String text, View.OnClickListener listener) {
        mSubmitText = text == null ? "" : text;
        mSubmitListener = listener;
        refreshFrame();
    }

    private void initFrame(View view) {
        mTitleView = view.findViewById(ResUtil.getId(mActivity, "lt_tv_dialog_title"));
        mBackView = view.findViewById(ResUtil.getId(mActivity, "lt_iv_dialog_back"));
        mSubmitButton = view.findViewById(ResUtil.getId(mActivity, "lt_btn_submit"));
        mBackView.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the click as a close when the icon is the cross and as a back otherwise,
                // before the action runs.
                ShushuLogHelper.getInstance().clickReport(mActivity, mBackType == BACK_CLOSE ? "关闭" : "返回");
                if (mBackListener != null) {
                    mBackListener.onClick(v);
                } else {
                    // Default action when no back listener has been set.
                    DialogStack.getInstance().pop(mActivity);
                }
            }
        }));
        // The listener is read at click time, so setSubmitText can swap it after the frame exists;
        // without one the button does nothing.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSubmitListener != null) {
                    mSubmitListener.onClick(v);
                }
            }
        });
        // Applied before the sub layout is inflated, so values stored by the subclass constructor
        // show at once.
        refreshFrame();
        if (mSubLayout != null) {
            ViewGroup container = view.findViewById(ResUtil.getId(mActivity, "lt_fl_sub_content"));
            // Inflated with the container as parent but not attached, so the container's layout
            // params apply; it is then added explicitly.
            View subView = LayoutInflater.from(mActivity).inflate(ResUtil.getLayoutId(mActivity, mSubLayout), container, false);
            container.addView(subView);
            // Without a listener the sub layout shows with nothing wired.
            if (mSubViewListener != null) {
                mSubViewListener.setSubViewAction(subView, mSubType);
            }
        }
    }

    private void refreshFrame() {
        // A null title view means initFrame has not run; setters called earlier rely on the
        // refreshFrame call inside initFrame.
        if (mTitleView == null) {
            return;
        }
        mTitleView.setText(mTitle);
        mSubmitButton.setText(mSubmitText);
        mSubmitButton.setVisibility(mShowSubmit ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the icon's space in the frame, unlike GONE. Every other type shows the
        // icon, and every value but BACK_CLOSE, e.g. 5, gets the back arrow.
        if (mBackType == BACK_NONE) {
            mBackView.setVisibility(View.INVISIBLE);
        } else {
            mBackView.setVisibility(View.VISIBLE);
            mBackView.setImageResource(ResUtil.getMipmapIdWithDark(mActivity, mBackType == BACK_CLOSE ? "lt_ic_close" : "lt_ic_back"));
        }
    }

    /**
     * Disables the resend button and counts down on it; it is enabled again when the time is up.
     */
    protected void startCodeTimer(final TextView button, long time) {
        // Cancelling first stops an older countdown from writing over the new one on the same
        // button.
        cancelCodeTimer();
        button.setEnabled(false);
        button.setTextColor(mActivity.getResources().getColor(ResUtil.getResIdSupportDark(mActivity, "color", "lt_common_text_disable")));
        // Ticks once a second until time milliseconds have passed.
        mCodeTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: 59,400 ms left shows 59.
                button.setText((int) (millisUntilFinished / 1000) + "s重新获取");
            }

            @Override
            public void onFinish() {
                button.setText("重新获取");
                button.setTextColor(mActivity.getResources().getColor(ResUtil.getResIdSupportDark(mActivity, "color", "lt_common_text_enable")));
                button.setEnabled(true);
            }
        }.start();
    }

    private void cancelCodeTimer() {
        if (mCodeTimer != null) {
            mCodeTimer.cancel();
            mCodeTimer = null;
        }
    }

    @Override
    public void show() {
        mDialog.show(mActivity);
    }

    @Override
    public void dismiss() {
        // Cancelled before dismissing so the countdown no longer writes to the button of a closed
        // dialog; hide leaves the timer running.
        cancelCodeTimer();
        mDialog.dismiss();
    }

    @Override
    public void hide() {
        // Only hides when the wrapped dialog does not already report itself hidden.
        if (!mDialog.isHidden()) {
            mDialog.hide();
        }
    }

    @Override
    public void display() {
        mDialog.display();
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
