/*
 * Input checks for blank strings, mainland phone numbers and password rules, built on precompiled
 * regex patterns.
 */
package com.pritatix.sdk.util;

import java.util.regex.Pattern;

public class PreCheck {
    /**
     * matches() must cover the whole string, so spaces or a leading country code make the check
     * fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    // 字母、数字和常用标点（可见 ASCII，不含空格）
    private static final Pattern PWD_CHARS = Pattern.compile("^[\\x21-\\x7E]+$");
    private static final Pattern DIGIT = Pattern.compile("\\d");
    private static final Pattern LETTER = Pattern.compile("[A-Za-z]");
    /**
     * ASCII punctuation in four ranges: everything printable from 0x21 to 0x7E except digits and
     * letters.
     */
    private static final Pattern PUNCT = Pattern.compile("[\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]");

    /**
     * 任一参数为 null 或去空白后为空时返回 true；没有参数时也返回 true
     */
    public static boolean isAnyBlank(String... values) {
        // A null array, as from isAnyBlank((String[]) null), also counts as blank.
        if (values == null || values.length == 0) {
            return true;
        }
        for (String v : values) {
            if (v == null || v.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 同 isAnyBlank，另把文本 "null"（不分大小写）当作空
     */
    public static boolean isAnyBlankOrNull(String... values) {
        if (isAnyBlank(values)) {
            return true;
        }
        for (String v : values) {
            // Calling trim is safe here because isAnyBlank has already ruled out null elements.
            if ("null".equalsIgnoreCase(v.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 中国大陆手机号：11 位，1[3-9] 开头
     */
    public static boolean isPhoneNum(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * 只含字母、数字和常用标点
     */
    public static boolean checkPwdChars(String pwd) {
        return pwd != null && PWD_CHARS.matcher(pwd).matches();
    }

    /**
     * 数字、字母、标点中至少含 2 种
     */
    public static boolean checkPwd(String pwd) {
        // Counts kinds only and leaves allowed characters to checkPwdChars: "abc123" has two kinds
        // and passes, while "abcdef" has one and fails. Spaces and non-ASCII characters count as
        // no kind.
        if (pwd == null) {
            return false;
        }
        int kinds = 0;
        if (DIGIT.matcher(pwd).find()) {
            kinds++;
        }
        if (LETTER.matcher(pwd).find()) {
            kinds++;
        }
        if (PUNCT.matcher(pwd).find()) {
            kinds++;
        }
        return kinds >= 2;
    }
}
