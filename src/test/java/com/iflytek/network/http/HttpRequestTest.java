/*
 * Checks WorksRequest's callback rules against the server TestServer starts. A cancelled request
 * never reaches the callback. A connection failure gives error type 1 and a failed result of the
 * right type that points back to its request. A server refusal gives error type 0 and the server's
 * message. The single callback stores the result and the error type in fields that the assertions
 * read.
 */
package com.iflytek.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.iflytek.testsupport.TestServer;
import com.iflytek.uvoice.http.request.WorksRequest;
import com.iflytek.uvoice.http.result.WorksQryResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private WorksQryResult result;
    private int errorType;
    private final HttpCallback callback = (r, e) -> {
        result = (WorksQryResult) r;
        errorType = e;
    };

    @Before
    public void setUp() {
        TestServer.start();
        // Draining queued main-looper work first leaves the looper idle, so the later isIdle check
        // reacts only to the request's answer.
        looper.idle();
    }

    @Test
    public void cancelledRequestNeverCallsBack() throws Exception {
        WorksRequest request = new WorksRequest(callback, "1001");
        request.execute(context);
        // Sleeps in 10 ms steps, up to about 10 s, until the request's background thread posts its
        // answer. That answer stays queued on the main looper until idle() runs it.
        for (int i = 0; i < 1000 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse(looper.isIdle()); // the answer is queued
        // The answer is already queued but has not run, so cancel only works if delivery checks
        // for cancellation on the main thread.
        request.cancel();
        looper.idle();
        assertNull(result);
    }

    @Test
    public void unreachableServerGivesNetworkErrorWithTypedResult() {
        final Resources res = context.getResources();
        // Every string resource now reads as a URL on port 1. A server address fetched through
        // getResources().getString() therefore points where no connection can succeed.
        Context unreachable = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "http://localhost:1/"; // nothing listens there
                    }
                };
            }
        };
        WorksRequest request = new WorksRequest(callback, "1001");
        request.execute(unreachable);
        TestServer.await(() -> result != null);
        assertEquals(1, errorType);
        // Even on failure the result is a WorksQryResult that holds the very request which
        // produced it.
        assertSame(request, result.getHttpRequest());
        assertFalse(result.requestSuccess());
    }

    @Test
    public void refusedAnswerCarriesServerMessage() {
        // The server answers id 9999 with a refusal, which is an answered failure rather than a
        // transport error.
        new WorksRequest(callback, "9999").execute(context);
        TestServer.await(() -> result != null);
        assertEquals(0, errorType);
        assertFalse(result.requestSuccess());
        assertEquals("作品不存在", result.getMessage());
    }
}
