/*
 * Immutable pair of an integer type and an md5 string fixed by the constructor.
 */
package com.pritatix.sdk.bean;

public class PolicyReportTypeItemBean {
    private int type;
    private String md5;

    public PolicyReportTypeItemBean(int type, String md5) {
        this.type = type;
        this.md5 = md5;
    }

    public int getType() {
        return type;
    }

    public String getMd5() {
        return md5;
    }
}
