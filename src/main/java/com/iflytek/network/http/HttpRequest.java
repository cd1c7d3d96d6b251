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

// One server call: the form fields are POSTed to server_url + command on a background thread, the
// JSON answer is parsed there and handed to the callback on the main thread, unless cancelled.
public abstract class HttpRequest {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private static final int TIMEOUT = 10000;

    private final HttpCallback callback;

    private final String command;

    private volatile boolean cancelled;

    protected HttpRequest(HttpCallback callback, String command) {
        this.callback = callback;
        this.command = command;
    }

    protected void addParams(Map<String, String> params) {
    }

    protected abstract CommonResult parse(JSONObject json);

    public void execute(Context context) {
        final String url = context.getString(R.string.server_url) + command;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        addParams(params);
        if (UserManager.getInstance().isLoggedIn()) {
            params.put("user_id", UserManager.getInstance().getUserId());
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CommonResult result;
                int errorType = 0;
                try {
                    JSONObject json = new JSONObject(post(url, params));
                    result = parse(json);
                    result.code = json.optString("code");
                    result.msg = json.optString("msg");
                } catch (SocketTimeoutException e) {
                    errorType = 2;
                    result = parse(new JSONObject());
                } catch (IOException | JSONException e) {
                    errorType = 1;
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

    private static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
