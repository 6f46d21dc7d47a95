/*
 * Stand-in for the ad mediation SDK's AdError (com.bytedance.msdk, GroMore): the error a failed load or show carries.
 */
package com.bytedance.msdk.api;

public class AdError {
    public int code;
    public String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
