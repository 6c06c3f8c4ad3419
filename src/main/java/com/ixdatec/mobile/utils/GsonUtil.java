/*
 * Shares one Gson instance across every conversion.
 */
package com.ixdatec.mobile.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static String GsonString(Object object) {
        return gson.toJson(object);
    }

    /**
     * json 转对象，空字符串返回 null
     */
    public static <T> T GsonToBean(String gsonString, Class<T> cls) {
        // TextUtils.isEmpty also treats null as empty.
        if (TextUtils.isEmpty(gsonString)) return null;
        return gson.fromJson(gsonString, cls);
    }

    /**
     * json 数组转 List
     */
    public static <T> List<T> jsonToList(String json, Class<T> cls) {
        // The parameterized List type makes Gson build elements of cls rather than generic maps.
        return gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }
}
