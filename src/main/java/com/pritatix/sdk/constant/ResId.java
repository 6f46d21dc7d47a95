/*
 * Holds the resource name lt_data_format_msg as a string constant.
 */
package com.pritatix.sdk.constant;

public class ResId {
    public static class string {
        public static final String lt_data_format_msg = "lt_data_format_msg";
    }
}
