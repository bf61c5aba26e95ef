/*
 * Runs blocking HTTP GET and POST requests and turns each outcome into a PolyvNetRequestResult
 * whose result type is 1 for a body read after HTTP 200, 2 when a context is given and reports no
 * network, 3 for any exception, and 4 for a non-200 reply or a plain-HTTP named host refused under
 * SDK strategy 2 or 3. Both request methods follow the same path: network check, optional logging
 * of the URL, connection setup, response-code check, then copying the whole body into memory
 * through NIO channels. Caller-supplied lists collect trace lines and exception text, and
 * getHttpResponseHeader formats headers for that trace.
 */
package com.easefun.polyvsdk.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.PolyvSDKUtil;
import com.easefun.polyvsdk.log.PolyvCommonLog;
import com.easefun.polyvsdk.util.PolyvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PolyvNetWorker {
    private static final String TAG = "PolyvNetWorker";

    /**
     * Same as the overloaded GET below, but sends the SDK's default user agent from PolyvUtils.
     */
    public static @NonNull
    PolyvNetRequestResult getUrl2String(@Nullable Context context, @NonNull PolyvNetUrlVO netUrlVO,
                                        @Nullable List<String> exceptionLog, @Nullable List<String> log) {
        return getUrl2String(context, netUrlVO, PolyvUtils.getUserAgent(), exceptionLog, log);
    }

    /**
     * 获取url返回字符串的形式
     */
    public static @NonNull
    PolyvNetRequestResult getUrl2String(@Nullable Context context, @NonNull PolyvNetUrlVO netUrlVO, String userAgent,
                                        @Nullable List<String> exceptionLog, @Nullable List<String> log) {
        // The result starts with no type set; every path below sets exactly one of 1, 2, 3 or 4
        // before returning.
        PolyvNetRequestResult polyvNetRequestResult = new PolyvNetRequestResult();
        // The network check runs only when a context is passed; with a null context the request is
        // attempted regardless of connectivity.
        if (context != null && !PolyvSDKUtil.isOpenNetwork(context)) {
            polyvNetRequestResult.setResultType(2);
            return polyvNetRequestResult;
        }

        String textUrl = netUrlVO.getUrl();
        // The log list, when given, receives the URL object's string form and the raw URL first,
        // so failed requests still leave a trace of what was requested.
        if (log != null) {
            log.add(netUrlVO.toString());
            log.add(textUrl);
        }
        InputStream inputStream = null;
        ReadableByteChannel rbc = null;
        ByteArrayOutputStream baos = null;
        WritableByteChannel wbc = null;
        PolyvCommonLog.d(TAG, "get request " + textUrl);
        try {
            URL url = new URL(textUrl);
            HttpURLConnection con;
            // For HTTPS a fresh TLS context is built per request; passing null key and trust
            // managers to init makes JSSE use its default ones.
            if ("https".equals(url.getProtocol())) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                con = conn;
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                conn.setSSLSocketFactory(sc.getSocketFactory());
            } else {
                con = (HttpURLConnection) url.openConnection();
                // For plain HTTP to a literal IP host, the Host header is set to the host kept in
                // the URL object; a plain HTTP named host under strategy 2 or 3 is rejected with
                // type 4 before any connect, with the strategy number logged.
                if (PolyvSDKUtil.isIpHost(textUrl)) {
                    con.setRequestProperty("Host", netUrlVO.getUrlHost());
                } else if (PolyvSDKClient.getInstance().getSDKStrategy() == 3
                        || PolyvSDKClient.getInstance().getSDKStrategy() == 2) {
                    if (log != null) {
                        log.add(String.valueOf(PolyvSDKClient.getInstance().getSDKStrategy()));
                    }
                    polyvNetRequestResult.setResultType(4);
                    return polyvNetRequestResult;
                }
            }
            // Both connect and read waits are capped at 10 seconds; a timeout throws and ends as
            // type 3 in the catch block.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            // The User-Agent header is added only when the given agent is non-null and non-empty.
            if (!TextUtils.isEmpty(userAgent)) {
                con.addRequestProperty("User-Agent", userAgent);
            }
            con.connect();

            // Headers are logged before the status is checked, so even non-200 replies leave their
            // headers in the trace.
            if (log != null) {
                log.add("header:" + getHttpResponseHeader(con));
            }
            //解析内容
            int responseCode = con.getResponseCode();
            // Any status other than 200, including other 2xx codes and redirects not followed
            // automatically, yields type 4 with no body; the finally block still runs but finds
            // nothing to close.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errLog = "response code " + responseCode;
                PolyvCommonLog.e(TAG, errLog);
                if (log != null) {
                    log.add(errLog);
                }
                con.disconnect();
                polyvNetRequestResult.setResultType(4);
                return polyvNetRequestResult;
            }
            inputStream = con.getInputStream();
            rbc = Channels.newChannel(inputStream);
            baos = new ByteArrayOutputStream();
            wbc = Channels.newChannel(baos);
            // The body is pulled through a 10 KB buffer, so a 25 KB reply takes three reads (10,
            // 10, 5 KB) before read returns -1.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 10);
            while (rbc.read(buffer) != -1) {
                // Flip limits the buffer to the bytes just read before writing them out, and clear
                // resets it for the next read; leaving out either step would rewrite stale bytes
                // or stall the loop.
                buffer.flip();
                wbc.write(buffer);
                buffer.clear();
            }
            buffer.clear();
            // The logged length is the character count of the decoded string, not the byte count;
            // a reply of "abc" logs length=3.
            if (log != null) {
                log.add("length=" + baos.toString().length());
            }
            polyvNetRequestResult.setResultType(1);
            // The byte array is decoded with the platform default charset.
            polyvNetRequestResult.setBody(baos.toString());
        } catch (Exception e) {
            // Any exception, such as a malformed URL, a timeout or a TLS setup failure, is
            // recorded in full in exceptionLog when given and marks the result as type 3.
            String error = PolyvSDKUtil.getExceptionFullMessage(e, -1);
            if (exceptionLog != null) {
                exceptionLog.add(error);
            }
            PolyvCommonLog.exception(e);
            polyvNetRequestResult.setResultType(3);
        } finally {
            // Cleanup runs on every path, including the early returns, and closes the writable
            // side before the readable side; each close failure is only logged so the others still
            // run.
            if (wbc != null) {
                try {
                    wbc.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (rbc != null) {
                try {
                    rbc.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
        }
        // Reached after either a successful read (type 1) or a caught exception (type 3).
        return polyvNetRequestResult;
    }

    /**
     * post请求到url
     */
    public static @NonNull
    PolyvNetRequestResult postUrl2String(@Nullable Context context, @NonNull PolyvNetUrlVO netUrlVO, @Nullable String content,
                                         @Nullable ArrayList<String> exceptionLog, @Nullable ArrayList<String> log) {
        // Same network check and logging as the GET method; a null context skips the connectivity
        // check.
        PolyvNetRequestResult polyvNetRequestResult = new PolyvNetRequestResult();
        if (context != null && !PolyvSDKUtil.isOpenNetwork(context)) {
            polyvNetRequestResult.setResultType(2);
            return polyvNetRequestResult;
        }

        String textUrl = netUrlVO.getUrl();
        if (log != null) {
            log.add(netUrlVO.toString());
            log.add(textUrl);
        }
        OutputStreamWriter out = null;
        ReadableByteChannel inputChannel = null;
        InputStream inputStream = null;
        WritableByteChannel outputChannel = null;
        ByteArrayOutputStream baos = null;
        PolyvCommonLog.d(TAG, "post request " + textUrl);

        try {
            URL url = new URL(textUrl);
            HttpURLConnection con;
            if ("https".equals(url.getProtocol())) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                con = conn;
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                conn.setSSLSocketFactory(sc.getSocketFactory());
            } else {
                con = (HttpURLConnection) url.openConnection();
                // Same host handling as GET: an IP host gets its Host header, and a plain-HTTP
                // named host under strategy 2 or 3 returns type 4 without connecting.
                if (PolyvSDKUtil.isIpHost(textUrl)) {
                    con.setRequestProperty("Host", netUrlVO.getUrlHost());
                } else if (PolyvSDKClient.getInstance().getSDKStrategy() == 3
                        || PolyvSDKClient.getInstance().getSDKStrategy() == 2) {
                    if (log != null) {
                        log.add(String.valueOf(PolyvSDKClient.getInstance().getSDKStrategy()));
                    }
                    polyvNetRequestResult.setResultType(4);
                    return polyvNetRequestResult;
                }
            }
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            // Output must be enabled before connect so the request body can be written; caching is
            // turned off for the POST.
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Unlike GET, the POST always sends the SDK default user agent and offers no way to
            // override it.
            con.addRequestProperty("User-Agent", PolyvUtils.getUserAgent());
            con.connect();

            // The body is encoded as UTF-8 and sent form-encoded; the content must already be
            // URL-encoded by the caller because nothing here escapes it.
            out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            // A null or empty content sends an empty body, but the flush still runs so the request
            // is completed before the response is read.
            if (!TextUtils.isEmpty(content)) {
                out.write(content);
            }
            out.flush();
            if (log != null) {
                log.add("header:" + getHttpResponseHeader(con));
            }
            //解析内容
            int responseCode = con.getResponseCode();
            // Asking for the status after flushing sends the request; a non-200 reply gives type
            // 4, and the writer opened above is closed by the finally block.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errLog = "response code error " + responseCode;
                PolyvCommonLog.e(TAG, errLog);
                if (log != null) {
                    log.add(errLog);
                }
                con.disconnect();
                polyvNetRequestResult.setResultType(4);
                return polyvNetRequestResult;
            }
            inputStream = con.getInputStream();
            inputChannel = Channels.newChannel(inputStream);
            baos = new ByteArrayOutputStream();
            outputChannel = Channels.newChannel(baos);
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 10);
            while (inputChannel.read(buffer) != -1) {
                buffer.flip();
                outputChannel.write(buffer);
                buffer.clear();
            }
            buffer.clear();
            if (log != null) {
                log.add("length=" + baos.toString().length());
            }
            polyvNetRequestResult.setResultType(1);
            polyvNetRequestResult.setBody(baos.toString());
        } catch (Exception e) {
            String error = PolyvSDKUtil.getExceptionFullMessage(e, -1);
            if (exceptionLog != null) {
                exceptionLog.add(error);
            }
            PolyvCommonLog.exception(e);
            polyvNetRequestResult.setResultType(3);
        } finally {
            // The request writer is closed first because it is the only resource that can be open
            // on the early non-200 return; the response streams are closed after it.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
        }

        return polyvNetRequestResult;
    }

    /**
     * 获取返回头
     */
    private static String getHttpResponseHeader(HttpURLConnection httpURLConnection) {
        // A null connection or an empty header map both yield an empty string, so the trace shows
        // "header:" with nothing after it.
        if (httpURLConnection == null)
            return "";
        Map<String, String> header = PolyvSDKUtil.getHttpResponseHeader(httpURLConnection);
        if (header.isEmpty())
            return "";
        StringBuilder headerStr = new StringBuilder();
        // Entries are joined by their own string form with no separator between them, so the
        // result is meant for trace logs rather than parsing.
        for (Map.Entry<String, String> entry : header.entrySet()) {
            headerStr.append(entry);
        }
        return headerStr.toString();
    }

}
