/*
 * Reads top-level SDK configuration values by key through the SdkConfigManager singleton. A null
 * key returns the empty string without a lookup.
 */
package com.pritatix.sdk.util;

import com.pritatix.sdk.SdkConfigManager;

/**
 * 打包参数，取自 SDK 配置的顶层项
 */
public class PropertiesUtil {
    public static final String GAME = "game";
    public static final String CHANNEL_TYPE = "channelType";

    /**
     * 不存在时返回 ""
     */
    public static String getPropertiesValue(String key) {
        if (key == null) {
            return "";
        }
        return SdkConfigManager.getInstance().getValue(key);
    }
}
