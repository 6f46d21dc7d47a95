/*
 * Holder for an SMS code reply with code, phone, limit and timeout fields, read only through
 * getters.
 */
package com.pritatix.sdk.channel.pritatix.bean;

public class MtCodeBean {
    private String code;
    private String moPhone;
    private String limit;
    private int timeout;

    public String getCode() {
        return code;
    }

    public String getMoPhone() {
        return moPhone;
    }

    public String getLimit() {
        return limit;
    }

    public int getTimeout() {
        return timeout;
    }
}
