/*
 * A write-only carrier of phone and app details: callers fill it through setters and then
 * serialize it, because it has no getters to read back.
 */
package com.ixdatec.mobile.bean;

import java.util.List;

/**
 * 设备信息
 */
public class DeviceInfo {
    private String meid;
    /**
     * One entry per SIM slot; the activity test expects slots 0 and 1 in order.
     */
    private List<String> imei;
    private String deviceName;
    private String deviceNo;
    private String sysName;
    private String sysNo;
    private String appVersion;
    private String appCode;
    /**
     * Kept as a string; the activity test expects "1" on the first request and "2" on the next.
     */
    private String requestCount;

    public void setMeid(String meid) {
        this.meid = meid;
    }

    public void setImei(List<String> imei) {
        this.imei = imei;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setSysName(String sysName) {
        this.sysName = sysName;
    }

    public void setSysNo(String sysNo) {
        this.sysNo = sysNo;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setRequestCount(String requestCount) {
        this.requestCount = requestCount;
    }
}
