/*
 * Drives AppActivity's bridge methods from a JVM test: run starts PlatformServer, builds the
 * activity, then passes each command from the calls property through reflection and drains the
 * main looper after every step. The only state carried between steps is the printed counter, which
 * settle takes in and hands back. It counts how many entries of UnityPlayer.messages() are already
 * shown, so each message is printed once.
 */
package com.pritatix.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import stubs.server.PlatformServer;

/**
 * Unity host example: does Unity's part and no more. It starts the server stand-in, launches AppActivity under
 * Robolectric, calls the bridge methods named in -Dcalls and prints each message that reaches Unity.
 * -Dcalls="Login;Pay|{\"gameOrder\":\"g1\",\"amount\":\"600\"}": calls split by ';', arguments by '|'.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        PlatformServer.start();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Prints whatever start-up sent to Unity and records how many entries were shown.
        int printed = settle(0);
        String calls = System.getProperty("calls", "");
        // A blank entry, from the empty default or a trailing ';', is skipped.
        for (String call : calls.split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            String[] parts = call.trim().split("\\|");
            System.out.println("> " + call.trim());
            // Reflection returns null for void methods, so only value-returning calls print a '<'
            // line.
            Object result = invoke(activity, parts);
            if (result != null) {
                System.out.println("< " + result);
            }
            printed = settle(printed);
        }
    }

    /**
     * Takes the first public method, inherited ones included, whose name equals parts[0] and whose
     * parameter count equals the number of arguments; for Pay|{...} that is a one-argument Pay.
     */
    private static Object invoke(AppActivity activity, String[] parts) throws Exception {
        for (Method method : AppActivity.class.getMethods()) {
            if (method.getName().equals(parts[0]) && method.getParameterCount() == parts.length - 1) {
                Object[] args = new Object[parts.length - 1];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    String arg = parts[i + 1];
                    // Only long and int parameters are parsed, and every other parameter receives
                    // the raw text, so '600' reaches an int as 600 and a String unchanged.
                    args[i] = types[i] == long.class ? Long.parseLong(arg) : types[i] == int.class ? Integer.parseInt(arg) : arg;
                }
                return method.invoke(activity, args);
            }
        }
        System.out.println("no bridge method " + parts[0] + " with " + (parts.length - 1) + " arguments");
        return null;
    }

    /** Runs the main looper until no message reaches Unity for a second, printing the new ones. */
    private static int settle(int printed) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            java.util.List<String[]> messages = UnityPlayer.messages();
            for (; printed < messages.size(); printed++) {
                String[] m = messages.get(printed);
                System.out.println(m[0] + " " + m[1] + " " + m[2]);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return printed;
    }
}
