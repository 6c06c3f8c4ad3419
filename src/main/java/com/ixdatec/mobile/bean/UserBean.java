/*
 * Pairs a phone number with agree and success flags; the flags have setters only, so they are read
 * back only from the serialized form.
 */
package com.ixdatec.mobile.bean;

/**
 * 用户协议同意记录
 */
public class UserBean {
    private String userPhone;
    private boolean agree;
    private boolean success;

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public void setAgree(boolean agree) {
        this.agree = agree;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
