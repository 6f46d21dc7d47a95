/*
 * Stand-in for the ad mediation SDK's rewarded video slot (see GMMediationAdSdk): the builder takes the settings and ignores them.
 */
package com.bytedance.msdk.api.v2.slot;

import java.util.Map;

public class GMAdSlotRewardVideo {

    public static class Builder {
        public Builder setMuted(boolean muted) {
            return this;
        }

        public Builder setVolume(float volume) {
            return this;
        }

        public Builder setGMAdSlotGDTOption(GMAdOptionUtil.GMAdSlotGDTOption option) {
            return this;
        }

        public Builder setGMAdSlotBaiduOption(GMAdOptionUtil.GMAdSlotBaiduOption option) {
            return this;
        }

        public Builder setRewardName(String name) {
            return this;
        }

        public Builder setRewardAmount(int amount) {
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setCustomData(Map<String, String> data) {
            return this;
        }

        /**
         * Returns an empty slot; the SDK's builder carries the set values, such as the user id,
         * into it.
         */
        public GMAdSlotRewardVideo build() {
            return new GMAdSlotRewardVideo();
        }
    }
}
