/*
 * Shows a custom dialog over an Activity. Setters record the layout name, dim flag, cancelability,
 * size ratios and a view listener. show() inflates the layout, lets the listener bind its views,
 * builds a fresh Dialog and sizes its window from the current screen shape. hide() and display()
 * toggle that same Dialog while tracking mHidden, and dismiss() closes it. Apart from
 * setCancelable, which also updates a dialog already built, settings take effect only at the next
 * show().
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pritatix.sdk.util.ResUtil;

/**
 * An android.app.Dialog whose content is a layout named at run time. The layout is inflated on
 * each show, handed to the IOnCreateViewListener, and the window is then sized as a share of the
 * screen (a ratio of -1 means wrap content).
 */
public class CustomScaleDialog {

    public interface IOnCreateViewListener {
        void setViewAction(View view, int layoutFor);
    }

    private Activity mActivity;
    private final int mLayoutFor;
    /**
     * Order is portrait width, portrait height, landscape width, landscape height; any value of 0
     * or less leaves that side at WRAP_CONTENT, which is why all four start at -1.
     */
    private float[] mRatio = {-1f, -1f, -1f, -1f};
    private String mLayoutName;
    private boolean mDimBehind = true;
    private boolean mCancelable = true;
    private IOnCreateViewListener mListener;
    private Dialog mDialog;
    private View mContentView;
    /**
     * True only between hide() and the next display(), show() or dismiss().
     */
    private boolean mHidden;

    private CustomScaleDialog(Activity activity, int layoutFor) {
        mActivity = activity;
        mLayoutFor = layoutFor;
    }

    /**
     * @param layoutFor handed back to the listener as is
     */
    public static CustomScaleDialog newInstance(Activity activity, int layoutFor) {
        return new CustomScaleDialog(activity, layoutFor);
    }

    /**
     * Window size as a share of the screen width and height, in portrait and in landscape.
     */
    public void setLayoutRatio(float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight) {
        mRatio = new float[]{portraitWidth, portraitHeight, landscapeWidth, landscapeHeight};
    }

    /**
     * @param dimBehind false leaves the screen behind the dialog undimmed
     */
    public void setContentView(String layoutName, boolean dimBehind) {
        mLayoutName = layoutName;
        mDimBehind = dimBehind;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) {
            mDialog.setCancelable(cancelable);
        }
    }

    public void setOnCreateViewListener(IOnCreateViewListener listener) {
        mListener = listener;
    }

    public void show(Activity activity) {
        // Returns without changing state for a null or finishing Activity; otherwise the given
        // Activity replaces the one from newInstance and is what getActivity() returns.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mActivity = activity;
        // The layout is inflated again on each show, so the listener binds a fresh view tree every
        // time.
        mContentView = LayoutInflater.from(activity).inflate(ResUtil.getLayoutId(activity, mLayoutName), null);
        if (mListener != null) {
            mListener.setViewAction(mContentView, mLayoutFor);
        }
        // mDialog is replaced on each show, so hide, display and dismiss act on the newest dialog
        // only.
        mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mContentView);
        mDialog.setCancelable(mCancelable);
        // A tap outside never cancels, even when cancelable is true; cancelability then covers
        // only the back key.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        mHidden = false;

        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dimming behind is the window default; it is cleared only when setContentView asked
            // for no dim.
            if (!mDimBehind) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Orientation is judged from the screen's pixel sizes. Example: 1080x2340 with ratios
            // {0.8, -1, 0.5, 0.9} is portrait, so the window is 864 px wide and wraps its height.
            boolean landscape = dm.widthPixels > dm.heightPixels;
            float w = landscape ? mRatio[2] : mRatio[0];
            float h = landscape ? mRatio[3] : mRatio[1];
            // The cast truncates: 0.33 of 1080 is 356.4, giving a 356 px width.
            window.setLayout(w > 0 ? (int) (dm.widthPixels * w) : WindowManager.LayoutParams.WRAP_CONTENT,
                    h > 0 ? (int) (dm.heightPixels * h) : WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void hide() {
        if (mDialog != null) {
            mDialog.hide();
            mHidden = true;
        }
    }

    public void display() {
        // Does nothing unless hide() ran since the last show(), so display() cannot reopen a
        // dismissed dialog.
        if (mDialog != null && mHidden) {
            mDialog.show();
            mHidden = false;
        }
    }

    public void dismiss() {
        // Cleared first so the state reads as not hidden even if dismissing throws.
        mHidden = false;
        if (mDialog != null) {
            // Any exception from dismissing is printed and swallowed, so callers need no guard.
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
