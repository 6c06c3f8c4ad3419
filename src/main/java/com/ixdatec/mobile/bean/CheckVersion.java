/*
 * Holds an update check result; with getters only, its fields can be filled only by
 * reflection-based parsing such as Gson.
 */
package com.ixdatec.mobile.bean;

/**
 * 版本更新信息，updateType: NONE 不更新，OPTIONAL 可选更新，其他为强制更新
 */
public class CheckVersion {
    private String url;
    private String updateType;
    private String updateMsg;

    public String getUrl() {
        return url;
    }

    public String getUpdateType() {
        return updateType;
    }

    public String getUpdateMsg() {
        return updateMsg;
    }
}
