/*
 * Collects permission names from a JSON or comma-separated param and drops blanks and duplicates.
 * It answers the callable once per start, with granted names under AGREE and the rest under
 * DISAGREE. When nothing is missing it answers at once; otherwise an explanation dialog leads to a
 * system request whose result comes back through onRequestPermissionsResult. mPermissions holds
 * the list for the whole round, and a non-null mCallable marks a round still waiting for its
 * answer.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 权限申请提示插件：先展示说明，用户确认后向系统申请未授予的权限，
 * 结果以 {"AGREE": String[], "DISAGREE": String[]} 回调。
 * param: {"permissions":["android.permission.CAMERA",...],"tip":"说明文字"}，或逗号分隔的权限列表。
 */
public class ShowPermissionTip extends ToolPlug {
    /**
     * onRequestPermissionsResult ignores any result that carries a different request code.
     */
    public static final int REQUEST_CODE = 7301;

    private Callable<Object> mCallable;
    private Activity mActivity;
    private List<String> mPermissions = new ArrayList<>();

    @Override
    public void start(Context context, Callable<Object> callable, String param) {
        mCallable = callable;
        mPermissions = new ArrayList<>();
        String tip = null;
        // A LinkedHashSet keeps first-seen order and drops repeats, so "a,b, ,a" becomes [a, b].
        Set<String> perms = new LinkedHashSet<>();
        String text = param == null ? "" : param.trim();
        if (text.startsWith("{")) {
            // In JSON form, permissions may be an array, with each element turned into a string,
            // or a single comma-separated string; tip is optional.
            Map map = JsonUtil.getInstance().fromJson(text, Map.class);
            Object list = map == null ? null : map.get("permissions");
            if (list instanceof List) {
                for (Object p : (List) list) {
                    addPermission(perms, String.valueOf(p));
                }
            } else if (list != null) {
                addPermissions(perms, String.valueOf(list));
            }
            if (map != null && map.get("tip") != null) {
                tip = String.valueOf(map.get("tip"));
            }
        } else {
            addPermissions(perms, text);
        }
        mPermissions.addAll(perms);

        // A non-Activity context falls back to the SDK's current activity; with no activity at
        // all, every permission is answered as DISAGREE and no dialog is shown.
        final Activity activity = context instanceof Activity ? (Activity) context : PritatixSDK.getInstance().getActivity();
        mActivity = activity;
        if (activity == null) {
            answer(new ArrayList<String>(), mPermissions);
            return;
        }
        List<String> missing = missing(activity);
        if (missing.isEmpty()) {
            answer(mPermissions, new ArrayList<String>());
            return;
        }
        try {
            final CustomAlertDialog dialog = new CustomAlertDialog(activity);
            dialog.setTitle("权限申请");
            // A blank or missing tip is replaced by defaultTip, which lists only the missing
            // permissions.
            dialog.setMessage(tip != null && !tip.trim().isEmpty() ? tip : defaultTip(missing));
            dialog.setCancelable(false);
            dialog.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    dialog.dismiss();
                    // Recomputed on click because permissions may have been granted while the
                    // dialog was open; if none remain missing, the round ends with all AGREE.
                    List<String> request = missing(activity);
                    if (request.isEmpty()) {
                        answer(mPermissions, new ArrayList<String>());
                    } else {
                        activity.requestPermissions(request.toArray(new String[0]), REQUEST_CODE);
                    }
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    dialog.dismiss();
                    // Cancel reports every permission as DISAGREE, including ones already granted.
                    answer(new ArrayList<String>(), mPermissions);
                }
            });
            dialog.create().show();
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "ShowPermissionTip 展示失败：" + e.getMessage());
            // If the dialog cannot be shown, the round ends as all DISAGREE so the caller is still
            // answered.
            answer(new ArrayList<String>(), mPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A null mCallable means the round is already answered or closed, so late results are
        // dropped.
        if (requestCode != REQUEST_CODE || mCallable == null) {
            return;
        }
        List<String> agree = new ArrayList<>();
        List<String> disagree = new ArrayList<>();
        // Classifies every collected name, not just those in this result, so permissions granted
        // before the request still count as AGREE.
        for (String perm : mPermissions) {
            if (granted(perm, permissions, grantResults)) {
                agree.add(perm);
            } else {
                disagree.add(perm);
            }
        }
        answer(agree, disagree);
    }

    @Override
    public void close() {
        mCallable = null;
    }

    /** 已授予的：本次结果里同意的，或申请前就已授予的 */
    private boolean granted(String perm, String[] permissions, int[] grantResults) {
        // A name found in the result arrays takes that result, and the loop stops at the shorter
        // array. Otherwise the live permission state decides, and a null activity counts as not
        // granted.
        if (permissions != null && grantResults != null) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (perm.equals(permissions[i])) {
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        return mActivity != null && mActivity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> missing(Context context) {
        List<String> list = new ArrayList<>();
        for (String perm : mPermissions) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                list.add(perm);
            }
        }
        return list;
    }

    private String defaultTip(List<String> perms) {
        StringBuilder sb = new StringBuilder("为了正常体验游戏，需要您授予以下权限：");
        for (String perm : perms) {
            // Keeps the text after the last dot, so android.permission.CAMERA shows as CAMERA; a
            // name without a dot is shown whole because lastIndexOf returns -1.
            sb.append("\n").append(perm.substring(perm.lastIndexOf('.') + 1));
        }
        return sb.toString();
    }

    private static void addPermissions(Set<String> perms, String text) {
        for (String p : text.split(",")) {
            addPermission(perms, p);
        }
    }

    private static void addPermission(Set<String> perms, String p) {
        if (p != null && !p.trim().isEmpty()) {
            perms.add(p.trim());
        }
    }

    /** 每次申请只回调一次 */
    private void answer(List<String> agree, List<String> disagree) {
        // mCallable is cleared before the call, so a second answer in the same round, or one after
        // close, does nothing.
        Callable<Object> callable = mCallable;
        mCallable = null;
        if (callable == null) {
            return;
        }
        Map<String, String[]> result = new HashMap<>();
        result.put("AGREE", agree.toArray(new String[0]));
        result.put("DISAGREE", disagree.toArray(new String[0]));
        callable.call(result);
    }
}
