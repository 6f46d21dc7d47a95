/*
 * Collects title, message, buttons and cancelability on an AlertDialog.Builder, then keeps the
 * dialog built by create() so dismiss() can close it later. The setters act only on the builder,
 * so they must run before create(); calls made afterwards do not change the dialog already built.
 * dismiss() does nothing before create() or while the dialog is not showing.
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A thin wrapper over AlertDialog.Builder that keeps the dialog it creates, so a button handler
 * can dismiss it.
 */
public class CustomAlertDialog {
    private final AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    public CustomAlertDialog(Activity activity) {
        mBuilder = new AlertDialog.Builder(activity);
    }

    public void setTitle(String title) {
        mBuilder.setTitle(title);
    }

    public void setMessage(String message) {
        mBuilder.setMessage(message);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
    }

    public void setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
    }

    public AlertDialog create() {
        // Each call builds a new dialog and replaces the one kept, so dismiss() then closes only
        // the newest.
        mDialog = mBuilder.create();
        return mDialog;
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
