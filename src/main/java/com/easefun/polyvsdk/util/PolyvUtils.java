package com.easefun.polyvsdk.util;

import android.os.Build;

public class PolyvUtils {

    /**
     * The SDK's default User-Agent: the library's package name, then the Android release and model.
     */
    public static String getUserAgent() {
        return "com.easefun.polyvsdk (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
