/*
 * Holds one public string constant, G_2, shared across the SDK.
 */
package com.pritatix.sdk;

public class SdkConstant {
    public static final String G_2 = "REPLACE_WITH_G_2";
}
