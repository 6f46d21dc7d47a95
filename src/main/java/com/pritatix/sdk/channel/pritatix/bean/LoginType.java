/*
 * Login methods, each mapped to the numeric string that PritatixSdkUser passes on as the login
 * type.
 */
package com.pritatix.sdk.channel.pritatix.bean;

public enum LoginType {
    USER_PWD_LOGIN("1"), MT_CODE_LOGIN("2"), MO_CODE_LOGIN("3"), ONCLICK_LOGIN("4"), GUEST_REG("5"), CHECK_LOGIN("6"),
    INSIDE_LOGIN("7"), REAL_NAME_CHECK_LOGIN("8"), GUEST_QUICK_UPGRADE("9"), GUEST_BIND_ACCOUNT("10"),
    THIRD_LOGIN("11"), CLOUD_LOGIN("12");

    private final String type;

    LoginType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
