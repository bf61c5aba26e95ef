/*
 * Checks PolyvNetWorker's GET and POST calls against a local MockWebServer under Robolectric, one
 * result type per test: 1 with a body, 2 with no active network, 3 on a refused connection, and 4
 * on a non-200 reply or a refused plain-http call. Each test gets a fresh server and fresh log
 * lists, and tearDown resets the shared SDK strategy.
 */
package com.easefun.polyvsdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.util.PolyvUtils;

import java.net.InetAddress;
import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolyvNetWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final ArrayList<String> exceptionLog = new ArrayList<>();
    private final ArrayList<String> log = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, read back later through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // The client is a process-wide singleton, so a strategy set in one test would otherwise
        // carry into the next.
        PolyvSDKClient.getInstance().setSDKStrategy(0);
        server.shutdown();
    }

    private PolyvNetUrlVO urlVO(String path) {
        String hostAndPort = "127.0.0.1:" + server.getPort();
        return new PolyvNetUrlVO("http://" + hostAndPort + path, hostAndPort);
    }

    @Test
    public void getReturnsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        PolyvNetRequestResult result = PolyvNetWorker.getUrl2String(context, urlVO("/a?b=1"), exceptionLog, log);
        assertEquals(1, result.getResultType());
        assertEquals("hello", result.getBody());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/a?b=1", request.getPath());
        assertEquals(PolyvUtils.getUserAgent(), request.getHeader("User-Agent"));
        // The body "hello" has 5 characters, so the log is expected to hold length=5.
        assertTrue(log.contains("length=5"));
    }

    @Test
    public void postSendsContent() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        // The form goes in already percent-encoded, and the test expects it to arrive byte for
        // byte, not encoded again.
        PolyvNetRequestResult result = PolyvNetWorker.postUrl2String(context, urlVO("/p"), "k=v&n=%E4%BD%A0", exceptionLog, log);
        assertEquals(1, result.getResultType());
        assertEquals("done", result.getBody());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("k=v&n=%E4%BD%A0", request.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        assertEquals(PolyvUtils.getUserAgent(), request.getHeader("User-Agent"));
    }

    @Test
    public void noNetworkGivesTypeTwo() {
        // Clearing the shadow's active network makes the context report no connection, and the
        // request count check below shows that neither call reached the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(2, PolyvNetWorker.getUrl2String(context, urlVO("/"), exceptionLog, log).getResultType());
        assertEquals(2, PolyvNetWorker.postUrl2String(context, urlVO("/"), "a=1", exceptionLog, log).getResultType());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusedConnectionGivesTypeThreeAndExceptionLog() throws Exception {
        PolyvNetUrlVO netUrlVO = urlVO("/");
        // The url is built first because it needs the port; once the server is shut down nothing
        // listens there, so both calls fail to connect.
        server.shutdown();
        assertEquals(3, PolyvNetWorker.getUrl2String(context, netUrlVO, exceptionLog, log).getResultType());
        assertEquals(3, PolyvNetWorker.postUrl2String(context, netUrlVO, "a=1", exceptionLog, log).getResultType());
        // Each failed call adds one entry.
        assertEquals(2, exceptionLog.size());
        assertTrue(exceptionLog.get(0).contains("ConnectException"));
    }

    @Test
    public void notFoundGivesTypeFourAndNoBody() {
        // Two responses are queued because each call takes one off the queue.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        PolyvNetRequestResult get = PolyvNetWorker.getUrl2String(context, urlVO("/"), exceptionLog, log);
        PolyvNetRequestResult post = PolyvNetWorker.postUrl2String(context, urlVO("/"), "a=1", exceptionLog, log);
        assertEquals(4, get.getResultType());
        // A non-200 reply leaves the body null even though the server sent one.
        assertNull(get.getBody());
        assertEquals(4, post.getResultType());
        assertNull(post.getBody());
        assertTrue(log.contains("response code 404"));
    }

    @Test
    public void strategyTwoRefusesPlainHttpToNamedHostButNotToIp() throws Exception {
        PolyvSDKClient.getInstance().setSDKStrategy(2);
        // Under strategy 2, plain http to a named host is expected to be refused before any
        // request goes out, giving type 4 and leaving the request count at 0.
        PolyvNetUrlVO named = new PolyvNetUrlVO("http://localhost:" + server.getPort() + "/", null);
        assertEquals(4, PolyvNetWorker.getUrl2String(context, named, exceptionLog, log).getResultType());
        assertEquals(4, PolyvNetWorker.postUrl2String(context, named, "a=1", exceptionLog, log).getResultType());
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("ok"));
        // An IP host passes under the same strategy, and its urlHost is expected as the Host
        // header in place of the IP.
        PolyvNetUrlVO ip = new PolyvNetUrlVO("http://127.0.0.1:" + server.getPort() + "/", "media.example.test");
        assertEquals(1, PolyvNetWorker.getUrl2String(context, ip, exceptionLog, log).getResultType());
        assertEquals("media.example.test", server.takeRequest().getHeader("Host"));
    }

    @Test
    public void emptyUserAgentSendsNone() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // This overload takes an explicit User-Agent, here empty.
        assertEquals(1, PolyvNetWorker.getUrl2String(context, urlVO("/"), "", exceptionLog, log).getResultType());
        // The JVM's connection then sends only its own default agent, as Android's does.
        assertEquals("Java/" + System.getProperty("java.version"), server.takeRequest().getHeader("User-Agent"));
    }
}
