/*
 * Stages of an ad's life, each with a fixed int code: START to GAMEREWARD run from 1 to 10, and
 * ERROR is -1.
 */
package com.pritatix.sdk.constant;

public enum AdStatusEnum {
    START(1), LOAD(2), LOADSUCCESS(3), SHOW(4), SHOWFAIL(5), CLICK(6), CLOSE(7), COMPLETE(8), SDKREWARD(9),
    GAMEREWARD(10), ERROR(-1);

    private final int value;

    AdStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
