package com.easefun.polyvsdk.net;

/**
 * What a PolyvNetWorker call gives: the result type (1 success, 2 no network, 3 exception,
 * 4 non-200 reply or refused) and, for type 1, the body.
 */
public class PolyvNetRequestResult {
    private int resultType;
    private String body;

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
