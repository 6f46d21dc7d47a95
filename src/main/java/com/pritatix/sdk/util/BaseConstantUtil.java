/*
 * Holds the secret string that keys the login check strings.
 */
package com.pritatix.sdk.util;

public class BaseConstantUtil {
    // 登录校验串的密钥，发布时替换
    public static final String G_1 = "REPLACE_WITH_G_1";
}
