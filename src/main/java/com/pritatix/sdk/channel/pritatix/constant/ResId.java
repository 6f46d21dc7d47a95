/*
 * String names for the agreement row's view ids, nested under id in the style of Android's R
 * class.
 */
package com.pritatix.sdk.channel.pritatix.constant;

public class ResId {
    public static class id {
        public static final String lt_item_agreement = "lt_item_agreement";
        public static final String lt_agreement_btn = "lt_agreement_btn";
        public static final String lt_agreement_text = "lt_agreement_text";
        public static final String lt_protocol_text = "lt_protocol_text";
        public static final String lt_privacy_policy_text = "lt_privacy_policy_text";
    }
}
