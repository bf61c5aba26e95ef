/*
 * Runs one GET and then one POST against a url given as a system property, each with fresh log
 * lists. It prints the result type, body and both logs, so a caller can see what the library
 * returns.
 */
package com.easefun.polyvsdk.net;

import android.content.Context;

import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller's use of the library, run as
 * {@code mvn -q test -Dtest=PolyvNetWorkerExample -Durl=URL [-Dhost=HOST] [-Dcontent=FORM]}.
 * It prints what each call gives and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PolyvNetWorkerExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url");
        String host = System.getProperty("host", new URL(url).getAuthority());
        PolyvNetUrlVO netUrlVO = new PolyvNetUrlVO(url, host);

        ArrayList<String> exceptionLog = new ArrayList<>();
        ArrayList<String> log = new ArrayList<>();
        print("GET", PolyvNetWorker.getUrl2String(context, netUrlVO, exceptionLog, log), exceptionLog, log);

        // New lists keep the POST's log lines apart from the GET's.
        exceptionLog = new ArrayList<>();
        log = new ArrayList<>();
        // An empty form is posted when -Dcontent is absent.
        String content = System.getProperty("content", "");
        print("POST", PolyvNetWorker.postUrl2String(context, netUrlVO, content, exceptionLog, log), exceptionLog, log);
    }

    private static void print(String call, PolyvNetRequestResult result, ArrayList<String> exceptionLog, ArrayList<String> log) {
        System.out.println("== " + call + ": type " + result.getResultType());
        System.out.println("body:\n" + result.getBody());
        System.out.println("log: " + log);
        System.out.println("exceptionLog: " + exceptionLog);
    }
}
