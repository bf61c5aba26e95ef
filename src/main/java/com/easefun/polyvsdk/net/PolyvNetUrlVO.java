package com.easefun.polyvsdk.net;

/**
 * The url to call, and the host name it stands for when the url's host is an IP address.
 */
public class PolyvNetUrlVO {
    private final String url;
    private final String urlHost;

    public PolyvNetUrlVO(String url, String urlHost) {
        this.url = url;
        this.urlHost = urlHost;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlHost() {
        return urlHost;
    }

    @Override
    public String toString() {
        return "PolyvNetUrlVO{url='" + url + "', urlHost='" + urlHost + "'}";
    }
}
