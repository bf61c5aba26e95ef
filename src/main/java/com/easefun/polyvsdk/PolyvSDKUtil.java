package com.easefun.polyvsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PolyvSDKUtil {

    /**
     * Whether the active network is connected.
     */
    public static boolean isOpenNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether the url's host is a numeric IP address (IPv4, or IPv6 in brackets).
     */
    public static boolean isIpHost(String url) {
        String host;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            return false;
        }
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.startsWith("[");
    }

    /**
     * The throwable's whole text with stack trace and causes; a non-negative maxLength caps it.
     */
    public static String getExceptionFullMessage(Throwable throwable, int maxLength) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter, true));
        String message = stringWriter.toString();
        if (maxLength >= 0 && message.length() > maxLength) {
            return message.substring(0, maxLength);
        }
        return message;
    }

    /**
     * The reply's header fields, name to value, several values of one name joined by ",".
     */
    public static Map<String, String> getHttpResponseHeader(HttpURLConnection httpURLConnection) {
        Map<String, String> header = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : httpURLConnection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) {
                header.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
            }
        }
        return header;
    }
}
