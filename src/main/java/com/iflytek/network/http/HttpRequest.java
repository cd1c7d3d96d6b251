/*
 * Subclasses put their fields into params and may override parse to return their own result type.
 * execute copies params, adds user_id when someone is signed in, and sends the form; on a network
 * or JSON failure parse is given an empty object and errorType tells why, so the callback still
 * gets the subclass's type. cancel only stops delivery: the connection itself runs to its end.
 */
package com.iflytek.network.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.domain.user.UserManager;
import com.uvoice.video.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// One server call: params are POSTed to server_url + command on a background thread, the JSON
// answer is parsed there and handed to the callback on the main thread, unless cancelled.
public abstract class HttpRequest {
    /**
     * A cached pool, so several requests can be in flight at once and each gets its own thread.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    // The form fields; subclasses fill them in their constructors (null values are left out).
    protected final Map<String, String> params = new LinkedHashMap<String, String>();
    private final HttpCallback callback;
    private final String command;
    /**
     * Set by cancel and checked only at delivery time, on the main thread.
     */
    private volatile boolean cancelled;

    protected HttpRequest(HttpCallback callback, String command) {
        this.callback = callback;
        this.command = command;
    }

    // The request's own result type, even from an empty object (on errors).
    protected CommonResult parse(JSONObject json) {
        // Subclasses that do not override this (StoreRequest, for one) get a plain CommonResult,
        // carrying only code and msg.
        return new CommonResult();
    }

    public void execute(Context context) {
        // The command is appended as it stands, e.g. "synth" gives server_url followed by "synth".
        final String url = context.getString(R.string.server_url) + command;
        // Copied on the calling thread, so later changes to params or to the login do not affect
        // this call; a signed-in user's id replaces any user_id in params.
        final Map<String, String> form = new LinkedHashMap<String, String>(params);
        if (UserManager.getInstance().isLoggedIn()) {
            form.put("user_id", UserManager.getInstance().getUserId());
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CommonResult result;
                // Stays 0 whenever a JSON answer arrived, even if its code is not "0000"; callers
                // must still check requestSuccess.
                int errorType = 0;
                try {
                    JSONObject json = new JSONObject(post(url, form));
                    result = parse(json);
                    // code and msg are filled after parse, so result constructors need not read
                    // them; missing keys give empty strings.
                    result.code = json.optString("code");
                    result.msg = json.optString("msg");
                } catch (IOException | JSONException e) {
                    // A connect or read time-out is a SocketTimeoutException, which is also an
                    // IOException, so it must be told apart here: 2 for it, 1 for any other IO or
                    // JSON failure.
                    errorType = e instanceof SocketTimeoutException ? 2 : 1;
                    // Here code and msg stay null, so requestSuccess is false for every failed
                    // call.
                    result = parse(new JSONObject());
                }
                ((HttpResult) result).request = HttpRequest.this;
                final CommonResult answer = result;
                final int error = errorType;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            callback.onResult(answer, error);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Builds a form body from non-null values only, e.g. works_id "a b" and a null user_id give
     * "works_id=a+b".
     */
    private static String post(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() != null) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each limit is 10 s; going past either one ends in errorType 2.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send a POST with this body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // For an HTTP error status getInputStream throws an IOException, so such answers count
            // as network errors (type 1).
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on every failure, so no connection is left open.
            conn.disconnect();
        }
    }
}
