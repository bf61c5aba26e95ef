package com.easefun.polyvsdk;

/**
 * The one SDK client. The app sets the SDK strategy; 2 and 3 make the net calls refuse plain http
 * to a host that is not an IP address.
 */
public class PolyvSDKClient {
    private static final PolyvSDKClient instance = new PolyvSDKClient();
    private volatile int sdkStrategy;

    private PolyvSDKClient() {
    }

    public static PolyvSDKClient getInstance() {
        return instance;
    }

    public int getSDKStrategy() {
        return sdkStrategy;
    }

    public void setSDKStrategy(int sdkStrategy) {
        this.sdkStrategy = sdkStrategy;
    }
}
