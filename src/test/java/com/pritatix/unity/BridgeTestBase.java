package com.pritatix.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.server.PlatformServer;

/** Starts the server stand-in and AppActivity as Unity would; helpers to wait for answers and click dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected AppActivity activity;
    private Set<Thread> threadsBefore;

    @Before
    public void startHost() throws Exception {
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        PlatformServer.start();
        PlatformServer.reset();
        launch();
    }

    /**
     * The SDK's requests still in flight would answer into the next test: they end here, and their answers go with the
     * looper's reset. Their threads are named "pritatix-..." or left unnamed.
     */
    @After
    public void awaitRequests() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.isDaemon() && !threadsBefore.contains(t) && t.getName().matches("pritatix-.*|Thread-\\d+")) {
                t.join(10000);
            }
        }
    }

    /** A new start of the game: the SDK's singletons are made anew, the app's stored data stays. */
    protected void launch() throws Exception {
        for (Class<?> c : new Class<?>[]{PritatixUserManager.class, PritatixSDK.class}) {
            Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DialogStack.getInstance().clear();
        UnityPlayer.clearMessages();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits for and answers the latest text Unity got under that method. */
    protected String unity(String method) {
        waitFor(() -> last(method) != null);
        return last(method);
    }

    protected String last(String method) {
        String text = null;
        for (String[] m : UnityPlayer.messages()) {
            if ("PritatixSdk".equals(m[0]) && method.equals(m[1])) {
                text = m[2];
            }
        }
        return text;
    }

    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    protected View view(String idName) {
        Dialog dialog = dialog();
        return dialog == null ? null : dialog.findViewById(ResUtil.getId(activity, idName));
    }

    protected void type(View parent, String idName, String text) {
        ((TextView) parent.findViewById(ResUtil.getId(activity, idName))).setText(text);
    }

    protected void click(String idName) {
        view(idName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
