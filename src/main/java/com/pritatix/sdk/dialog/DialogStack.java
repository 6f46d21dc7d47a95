package com.pritatix.sdk.dialog;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The SDK's dialogs, one above the other: only the top one is visible. Call it on the UI thread.
 */
public class DialogStack {
    private static final DialogStack INSTANCE = new DialogStack();
    private final Deque<IDialog> mStack = new ArrayDeque<>();

    private DialogStack() {
    }

    public static DialogStack getInstance() {
        return INSTANCE;
    }

    /**
     * Hides the current top and shows the new dialog above it.
     */
    public synchronized void push(IDialog dialog, Activity activity) {
        if (dialog == null) {
            return;
        }
        IDialog top = mStack.peek();
        if (top != null) {
            top.hide();
        }
        mStack.push(dialog);
        dialog.show();
    }

    /**
     * Dismisses the top dialog and shows again the one beneath it, if any.
     */
    public synchronized void pop(Activity activity) {
        IDialog top = mStack.poll();
        if (top == null) {
            return;
        }
        dismissQuietly(top);
        IDialog next = mStack.peek();
        if (next != null) {
            next.display();
        }
    }

    /**
     * Dismisses every dialog of the stack.
     */
    public synchronized void clear() {
        IDialog top;
        while ((top = mStack.poll()) != null) {
            dismissQuietly(top);
        }
    }

    public synchronized int size() {
        return mStack.size();
    }

    private void dismissQuietly(IDialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
