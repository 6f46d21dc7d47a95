/*
 * Base class for plugins whose hooks all default to doing nothing, so a subclass overrides only
 * the lifecycle, result and permission callbacks it needs.
 */
package com.pritatix.sdk.plug.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.pritatix.sdk.callback.Callable;

/**
 * 插件基类，PritatixSDK 按配置创建并转发生命周期
 */
public abstract class ToolPlug {
    protected Context mContext;

    /**
     * init only stores the context in mContext for subclasses.
     */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * Overrides define the format of param and when callable is answered.
     */
    public void start(Context context, Callable<Object> callable, String param) {
    }

    public void close() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration config) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
