/*
 * Drives RequestBuilder's asynchronous and synchronous paths against a stub server route
 * registered in setUp. The route echoes the sent uid and the HTTP method, and answers code 200, or
 * code 100 with "no uid" when the uid is empty. Typed requests parse the body into EchoModel
 * through its isSuccess and parse hooks. post() waits on a latch for the callback and asserts that
 * it ran on the main looper. Other tests map an unreachable host and forced 503 and 404 answers to
 * the SDK's result codes, and check ResUtils' lookups by name.
 */
package cn.m4399.operate.support.network;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.TestEnv;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Path on the stub server's host; it must match the route registered in setUp.
     */
    private static final String URL = "https://m.gameservice.example/test/echo.html";

    /** Echoes the uid it was sent; code 200 only when a uid came. */
    public static class EchoModel implements JsonModel {
        String uid;
        String method;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // Both the HTTP status and the body's code must be 200; the echo route gives 100 for
            // an empty uid, so the model refuses that answer.
            return httpStatus == 200 && json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // optString yields an empty string for a missing key, so parse never leaves the fields
            // null.
            uid = json.optString("uid");
            method = json.optString("method");
        }
    }

    private StubServer server;

    @Before
    public void setUp() {
        // The handler serves GET and POST alike; the echoed method tells the tests which one
        // arrived.
        server = TestEnv.network().recover("/test/echo.html").handle("/test/echo.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String uid = request.param("uid");
                JSONObject result = new JSONObject().put("uid", uid).put("method", request.method);
                // An empty uid selects code 100 and "no uid"; any other uid gets 200 and "ok",
                // with the echo under "result".
                return StubServer.Answer.json(new JSONObject().put("code", uid.isEmpty() ? 100 : 200)
                        .put("message", uid.isEmpty() ? "no uid" : "ok").put("result", result).toString());
            }
        });
    }

    private <T extends JsonModel> Result<T> post(String url, Class<T> model, String uid) throws Exception {
        // Latch and atomic references carry the result and the callback's looper from the
        // delivering thread to the test thread.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Result<T>> got = new AtomicReference<>();
        final AtomicReference<Looper> thread = new AtomicReference<>();
        RequestBuilder.newPost().setUrl(url).addBodyParam("uid", uid).enqueueTyped(model, new Callback<T>() {
            @Override
            public void onResult(Result<T> result) {
                got.set(result);
                // myLooper() of whichever thread ran the callback, compared with the main looper
                // after the wait.
                thread.set(Looper.myLooper());
                done.countDown();
            }
        });
        assertTrue("callback never came", TestEnv.await(done));
        // Typed callbacks must be delivered on the main thread, not on the network thread.
        assertSame(Looper.getMainLooper(), thread.get());
        return got.get();
    }

    @Test
    public void typedPostParsesTheModelOnTheMainThread() throws Exception {
        // The space and ampersand check that body parameters are encoded and decoded intact.
        Result<EchoModel> result = post(URL, EchoModel.class, "u 42&x");
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("u 42&x", result.getData().uid);
        assertEquals("POST", result.getData().method);
    }

    @Test
    public void answerTheModelRefusesKeepsItsCodeAndMessage() throws Exception {
        Result<EchoModel> result = post(URL, EchoModel.class, "");
        assertFalse(result.isSuccess());
        assertEquals(100, result.getCode());
        assertEquals("no uid", result.getMessage());
        // A refused answer carries no model; its code and message are taken from the body (100 and
        // "no uid").
        assertNull(result.getData());
    }

    @Test
    public void getThroughTheSynchronousPath() {
        // execute() blocks on the calling thread and returns the raw response; parseAs then
        // applies the same model check as the async path.
        HttpResponse response = RequestBuilder.newGet().setUrl(URL).addParam("uid", "7").execute();
        assertEquals(200, response.getHttpStatusCode());
        Result<EchoModel> result = response.parseAs(EchoModel.class);
        assertTrue(result.isSuccess());
        assertEquals("7", result.getData().uid);
        assertEquals("GET", result.getData().method);
    }

    @Test
    public void networkFailuresMapToTheirCodeAndMessage() throws Exception {
        // The .invalid top-level domain never resolves, so this always takes the no-connection
        // path.
        Result<EchoModel> unreachable = post("https://nowhere.invalid/x.html", EchoModel.class, "1");
        assertEquals(184, unreachable.getCode());
        assertEquals(ResUtils.getString("m4399_network_error_no_connection"), unreachable.getMessage());

        // The route fails with 503 for the rest of this test until the 404 below replaces it.
        server.fail("/test/echo.html", 503);
        Result<EchoModel> serverError = post(URL, EchoModel.class, "1");
        assertEquals(186, serverError.getCode());
        assertEquals(ResUtils.getString("m4399_network_error_server"), serverError.getMessage());
        // A server error is classed as a network error, not as a refusal by the model.
        assertTrue(serverError.isNetworkError());

        server.fail("/test/echo.html", 404);
        assertEquals(182, post(URL, EchoModel.class, "1").getCode());
    }

    @Test
    public void rawCallbackGetsTheDecodedBody() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Result<HttpResponse>> got = new AtomicReference<>();
        // enqueueCallback delivers the raw HttpResponse; the caller reads the decoded JSON body
        // itself.
        RequestBuilder.newPost().setUrl(URL).addBodyParam("uid", "9").enqueueCallback(new Callback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                got.set(result);
                done.countDown();
            }
        });
        assertTrue(TestEnv.await(done));
        assertTrue(got.get().isSuccess());
        assertEquals("9", got.get().getData().getJson().getJSONObject("result").getString("uid"));
    }

    @Test
    public void resUtilsFindsResourcesByName() {
        // A non-zero id means the name was found; a missing string name gives 0 rather than an
        // exception.
        assertNotEquals(0, ResUtils.layoutId("m4399_ope_network_error_dialog"));
        assertNotEquals(0, ResUtils.viewId("m4399_id_btn_check_network"));
        assertEquals("网络请求超时，请稍后重试", ResUtils.getString("m4399_network_error_timeout"));
        assertEquals(0, ResUtils.stringId("m4399_no_such_string"));
    }
}
