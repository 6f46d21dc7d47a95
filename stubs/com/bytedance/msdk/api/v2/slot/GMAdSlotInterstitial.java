/*
 * Stand-in for the ad mediation SDK's interstitial slot (see GMMediationAdSdk): the builder takes the settings and ignores them.
 */
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotInterstitial {

    public static class Builder {
        public Builder setGMAdSlotGDTOption(GMAdOptionUtil.GMAdSlotGDTOption option) {
            return this;
        }

        public Builder setGMAdSlotBaiduOption(GMAdOptionUtil.GMAdSlotBaiduOption option) {
            return this;
        }

        public Builder setImageAdSize(int width, int height) {
            return this;
        }

        public GMAdSlotInterstitial build() {
            return new GMAdSlotInterstitial();
        }
    }
}
