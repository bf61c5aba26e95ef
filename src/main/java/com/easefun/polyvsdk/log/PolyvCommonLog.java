/*
 * Static pass-throughs to Android's Log, plus a logger that writes a throwable's full stack trace
 * under a fixed tag.
 */
package com.easefun.polyvsdk.log;

import android.util.Log;

import com.easefun.polyvsdk.PolyvSDKUtil;

public class PolyvCommonLog {
    private static final String TAG = "PolyvCommonLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void exception(Throwable throwable) {
        // -1 is negative, so the stack trace text is never cut short.
        Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(throwable, -1));
    }
}
