/*
 * Stand-in for the ad mediation SDK's ecpm info of a loaded or shown ad (see GMMediationAdSdk).
 */
package com.bytedance.msdk.api.v2;

public class GMAdEcpmInfo {
    public String getAdNetworkPlatformName() {
        return "stub";
    }
}
