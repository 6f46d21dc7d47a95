/*
 * Resolves Android resource ids by type and name within the app's own package, returning 0 for a
 * null context or name or for a name with no match. The dark-aware helpers first try the name plus
 * a _dark suffix while night mode is on, and fall back to the plain name.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.content.res.Configuration;

public class ResUtil {
    private static final String DARK_SUFFIX = "_dark";

    public static int getResId(Context context, String type, String name) {
        if (context == null || name == null) {
            return 0;
        }
        // getIdentifier searches only context.getPackageName(), so resources of other packages are
        // not found by this helper.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getResId(context, "id", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResId(context, "layout", name);
    }

    /**
     * 字符串资源，找不到时返回 ""
     */
    public static String getString(Context context, String name) {
        int id = getResId(context, "string", name);
        // Id 0 is checked first because Resources.getString throws for an id it cannot find.
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * 深色模式下优先取 name_dark，没有时取 name
     */
    public static int getResIdSupportDark(Context context, String type, String name) {
        if (isDarkMode(context)) {
            // Example: name "ic_logo" in night mode looks up "ic_logo_dark"; if that gives 0,
            // "ic_logo" is used.
            int dark = getResId(context, type, name + DARK_SUFFIX);
            if (dark != 0) {
                return dark;
            }
        }
        return getResId(context, type, name);
    }

    public static int getMipmapIdWithDark(Context context, String name) {
        return getResIdSupportDark(context, "mipmap", name);
    }

    private static boolean isDarkMode(Context context) {
        if (context == null) {
            return false;
        }
        // uiMode packs several fields; the mask keeps only the night bits, so an undefined night
        // mode counts as light.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
