/*
 * Reads and writes UTF-8 text files in one private app directory and reads text from assets or
 * from any stream. Every file name passes through pritatixFile, which rejects path-like names and
 * resolves the directory from getAppContext. getAppContext prefers the running Application, found
 * by reflection, and falls back to the context stored by init, so calls made before init still
 * work inside an app. HttpUtils also uses readAssetsTxt to read response bodies.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * SDK 数据文件放在应用私有目录 files/pritatix/ 下；文件名不能带路径
 */
public class FileUtil {
    private static final String DIR = "pritatix";
    /**
     * Fallback for getAppContext; stays null until init receives a non-null context.
     */
    private static Context sContext;

    /**
     * 记下应用 Context（SdkConfigManager.load 时调用）
     */
    public static void init(Context context) {
        if (context != null) {
            // The application context is kept rather than the caller's, so a static field does not
            // hold an Activity.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static boolean savePritatixData(String data, String fileName) {
        File file = pritatixFile(fileName);
        // A rejected name or a missing context returns false, the same as a write failure.
        if (file == null || data == null) {
            return false;
        }
        File parent = file.getParentFile();
        // Creates files/pritatix on the first save; parent is never null because pritatixFile
        // always builds the file inside that directory.
        if (!parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Opening the stream truncates any existing file, so the new data fully replaces the old.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "savePritatixData: " + e.getMessage());
            return false;
        }
    }

    /**
     * 文件不存在或读不出时返回 null
     */
    public static String loadPritatixData(String fileName) {
        File file = pritatixFile(fileName);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "loadPritatixData: " + e.getMessage());
            return null;
        }
    }

    public static boolean deletePritatixFile(String fileName) {
        File file = pritatixFile(fileName);
        // Returns false when the name is rejected, the file is absent or the delete fails.
        return file != null && file.exists() && file.delete();
    }

    /**
     * 读 assets 里的文本文件，失败时返回 null
     */
    public static String readJsonFile(String fileName, Context context) {
        if (context == null || fileName == null) {
            return null;
        }
        try {
            return readAssetsTxt(context.getAssets().open(fileName));
        } catch (IOException e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "readJsonFile " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * 读完并关闭流，按 UTF-8 返回文本；失败时返回 null
     */
    public static String readAssetsTxt(InputStream in) {
        if (in == null) {
            return null;
        }
        // The stream is closed here even though the caller opened it.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Bytes are decoded only after the whole stream is read, so multibyte characters split
            // across buffer reads still decode correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "readAssetsTxt: " + e.getMessage());
            return null;
        }
    }

    private static File pritatixFile(String fileName) {
        // Only a bare file name is allowed: "a.json" maps to files/pritatix/a.json, while
        // "../a.json", "x/a" or ".." give null, which keeps every file inside the SDK directory.
        if (fileName == null || fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                || fileName.equals(".") || fileName.equals("..")) {
            return null;
        }
        Context context = getAppContext();
        if (context == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "FileUtil: no context");
            return null;
        }
        return new File(new File(context.getFilesDir(), DIR), fileName);
    }

    /**
     * 当前进程的 Application；取不到时用 init 记下的 Context
     */
    public static Context getAppContext() {
        try {
            // ActivityThread.currentApplication is a hidden Android method reached by reflection.
            // It returns null before the Application exists, and outside Android the class lookup
            // throws and is caught below.
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (Exception e) {
            // 非 Android 进程
        }
        return sContext;
    }
}
