/*
 * Masks the middle of an account name or phone number with asterisks for display.
 */
package com.pritatix.sdk.util;

public class StringUtil {
    /**
     * 隐藏账号/手机号中间部分：7 位及以上保留前 3 后 4（138****5678），
     * 3 到 6 位保留首尾各 1 位，更短的只保留首位
     */
    public static String getAccountName(String account) {
        if (account == null || account.isEmpty()) {
            return "";
        }
        int len = account.length();
        int head;
        int tail;
        if (len >= 7) {
            head = 3;
            tail = 4;
        } else if (len >= 3) {
            head = 1;
            tail = 1;
        } else {
            head = 1;
            tail = 0;
        }
        StringBuilder sb = new StringBuilder(account.substring(0, head));
        // For "13800138000" (11 chars) the loop stars indexes 3 to 6, giving "138****8000"; for
        // "abcde" it stars 1 to 3, giving "a***e".
        for (int i = head; i < len - tail; i++) {
            sb.append('*');
        }
        // A one-character name gets no star from the loop, so one is added: "a" becomes "a*", the
        // same as "ab".
        if (len == 1) {
            sb.append('*');
        }
        return sb.append(account.substring(len - tail)).toString();
    }
}
