/*
 * Stand-in for the ad mediation SDK's config callback (see GMMediationAdSdk).
 */
package com.bytedance.msdk.api.v2;

public interface GMSettingConfigCallback {
    void configLoad();
}
