/*
 * Builds a message dialog on a CustomScaleDialog and fits it to DialogStack through IDialog. The
 * setters only store the title, the message and each button's text and listener. The view listener
 * registered in the constructor copies them into the inflated layout when CustomScaleDialog
 * invokes it, so they must be set before that. show, dismiss, hide and display forward to the
 * wrapped dialog.
 */
package com.pritatix.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;

/**
 * A message with a title and either two buttons (positive, negative) or a single one. Only the
 * buttons given a listener are shown. The listeners decide whether the dialog goes away.
 */
public class CommonDialog implements IDialog {
    /**
     * Slot i of mTexts and mListeners belongs to BUTTON_IDS[i]: 0 is positive, 1 is negative and 2
     * is single, matching the three setters.
     */
    private static final String[] BUTTON_IDS = {"lt_btn_common_positive", "lt_btn_common_negative", "lt_btn_common_single"};

    private final Activity mActivity;
    private final CustomScaleDialog mDialog;
    private String mIDialogName = "CommonDialog";
    private String mTitle = "";
    private String mMessage = "";
    private final String[] mTexts = new String[3];
    private final View.OnClickListener[] mListeners = new View.OnClickListener[3];

    public CommonDialog(Activity activity) {
        mActivity = activity;
        mDialog = CustomScaleDialog.newInstance(activity, 0);
        mDialog.setLayoutRatio(0.85f, -1f, 0.5f, -1f);
        mDialog.setContentView("lt_common_dialog", true);
        mDialog.setCancelable(false);
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int layoutFor) {
                ((TextView) view.findViewById(ResUtil.getId(mActivity, "lt_tv_common_title"))).setText(mTitle);
                ((TextView) view.findViewById(ResUtil.getId(mActivity, "lt_tv_common_message"))).setText(mMessage);
                // A null listener hides its button; for example, calling only setSingleListener
                // leaves positive and negative GONE and shows just the single button with its
                // text.
                for (int i = 0; i < BUTTON_IDS.length; i++) {
                    Button button = view.findViewById(ResUtil.getId(mActivity, BUTTON_IDS[i]));
                    if (mListeners[i] == null) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setText(mTexts[i]);
                        button.setOnClickListener(new ClickProxy(mListeners[i]));
                    }
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPositiveListener(String text, View.OnClickListener listener) {
        mTexts[0] = text;
        mListeners[0] = listener;
    }

    public void setNegativeListener(String text, View.OnClickListener listener) {
        mTexts[1] = text;
        mListeners[1] = listener;
    }

    public void setSingleListener(String text, View.OnClickListener listener) {
        mTexts[2] = text;
        mListeners[2] = listener;
    }

    @Override
    public void show() {
        // The activity given to the constructor is the one passed to CustomScaleDialog.show.
        mDialog.show(mActivity);
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public void hide() {
        // Skips the call when the wrapped dialog already reports itself hidden.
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
        // The name stays CommonDialog until it is set here.
        mIDialogName = name;
    }

    @Override
    public String getIDialogName() {
        return mIDialogName;
    }
}
