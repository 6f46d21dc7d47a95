/*
 * Notice id, title and content with getters only; toString renders the bean as JSON with a new
 * Gson on each call.
 */
package com.pritatix.sdk.channel.pritatix.bean;

import com.google.gson.Gson;

public class NoticeBean {
    private String noticeId;
    private String title;
    private String content;

    public String getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
