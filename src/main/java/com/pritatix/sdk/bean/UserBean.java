/*
 * Mutable account record with a getter and setter for most fields, turned into JSON by objToStr.
 * Almost every field is a String. uid and isSetPwd are primitives that read 0 until set.
 * usableTime is an Integer that stays null, so a missing value can be told apart from 0.
 */
package com.pritatix.sdk.bean;

import com.google.gson.Gson;

public class UserBean {
    /**
     * PritatixSDK uses the username as the msg of the logout reply and as the key for getMimiId.
     */
    private String username;
    /**
     * Held as given and included in the objToStr output whenever set.
     */
    private String userpwd;
    /**
     * PritatixSDK sends this as the sid for leaderboard pages, score and achievement calls and
     * isAdult queries.
     */
    private String sid;
    private String token;
    private String timestamp;
    private String game;
    private String userId;
    private String isFast;
    private String status;
    private String message;
    private String realNameAuth;
    private String adult;
    private String age;
    private String channelNo;
    private String bind;
    private String registTime;
    private String code;
    private String isRegister;
    private String destroyTip;
    private String tip;
    private String noticeId;
    private String showProtocol;
    private String checkStr;
    private String reAuthTip;
    private String warnEndDate;
    private String warnCount;
    private String privacyEndDate;
    private String mmid;
    private String faceStrategy;
    private String faceTitle;
    private String faceContent;
    private String phone;
    /**
     * leakDate has a getter but no setter, so code outside the class can only read it.
     */
    private String leakDate;
    /**
     * Primitive, so it reads 0 until set and objToStr always writes it.
     */
    private long uid;
    /**
     * Also primitive, so an unset value is 0.
     */
    private int isSetPwd;
    /**
     * Boxed, so it stays null when never set and objToStr leaves it out.
     */
    private Integer usableTime;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIsFast() {
        return isFast;
    }

    public void setIsFast(String isFast) {
        this.isFast = isFast;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRealNameAuth() {
        return realNameAuth;
    }

    public void setRealNameAuth(String realNameAuth) {
        this.realNameAuth = realNameAuth;
    }

    public String getAdult() {
        return adult;
    }

    public void setAdult(String adult) {
        this.adult = adult;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getRegistTime() {
        return registTime;
    }

    public void setRegistTime(String registTime) {
        this.registTime = registTime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIsRegister() {
        return isRegister;
    }

    public void setIsRegister(String isRegister) {
        this.isRegister = isRegister;
    }

    public String getDestroyTip() {
        return destroyTip;
    }

    public void setDestroyTip(String destroyTip) {
        this.destroyTip = destroyTip;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getShowProtocol() {
        return showProtocol;
    }

    public void setShowProtocol(String showProtocol) {
        this.showProtocol = showProtocol;
    }

    public String getCheckStr() {
        return checkStr;
    }

    public void setCheckStr(String checkStr) {
        this.checkStr = checkStr;
    }

    public String getReAuthTip() {
        return reAuthTip;
    }

    public void setReAuthTip(String reAuthTip) {
        this.reAuthTip = reAuthTip;
    }

    public String getWarnEndDate() {
        return warnEndDate;
    }

    public void setWarnEndDate(String warnEndDate) {
        this.warnEndDate = warnEndDate;
    }

    public String getWarnCount() {
        return warnCount;
    }

    public void setWarnCount(String warnCount) {
        this.warnCount = warnCount;
    }

    public String getPrivacyEndDate() {
        return privacyEndDate;
    }

    public void setPrivacyEndDate(String privacyEndDate) {
        this.privacyEndDate = privacyEndDate;
    }

    public String getMmid() {
        return mmid;
    }

    public void setMmid(String mmid) {
        this.mmid = mmid;
    }

    public String getFaceStrategy() {
        return faceStrategy;
    }

    public void setFaceStrategy(String faceStrategy) {
        this.faceStrategy = faceStrategy;
    }

    public String getFaceTitle() {
        return faceTitle;
    }

    public void setFaceTitle(String faceTitle) {
        this.faceTitle = faceTitle;
    }

    public String getFaceContent() {
        return faceContent;
    }

    public void setFaceContent(String faceContent) {
        this.faceContent = faceContent;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getIsSetPwd() {
        return isSetPwd;
    }

    public void setIsSetPwd(int isSetPwd) {
        this.isSetPwd = isSetPwd;
    }

    /**
     * Returns null, not 0, when the value was never set; unboxing it into an int would then throw.
     */
    public Integer getUsableTime() {
        return usableTime;
    }

    public void setUsableTime(Integer usableTime) {
        this.usableTime = usableTime;
    }

    public String getLeakDate() {
        return leakDate;
    }

    /**
     * Builds a fresh Gson on each call. Gson omits null fields by default, so a bean with only
     * username p1 set gives username p1 with uid 0 and isSetPwd 0.
     */
    public String objToStr() {
        return new Gson().toJson(this);
    }
}
