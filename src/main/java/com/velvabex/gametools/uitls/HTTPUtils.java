/*
 * Sends JSON requests to the game server on a cached thread pool and reports back on the main
 * thread. The GET and POST helpers build the URL or body and add the stored app id, then call
 * request. request opens the connection after redirect swaps the server part when gametools.server
 * is set, reads the body as UTF-8 and parses it as one JSON object. Success or failure is decided
 * on the worker thread; only the logging and the listener call are posted to the main looper.
 */
package com.velvabex.gametools.uitls;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velvabex.gametools.storage.GTStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP. Requests run off the main thread and the listener is called on the main thread.
 * A 2xx answer whose body is a JSON object goes to onSuccess; anything else to onFail with
 * {"code": HTTP status or -1, "msg": the reason}.
 */
public final class HTTPUtils {

    public interface HttpListener {
        void onSuccess(JSONObject result);

        void onFail(JSONObject result);
    }

    private static final String TAG = "HTTPUtils";

    /**
     * The game server.
     */
    private static final String SERVER_URL = "https://game.server.example";

    /**
     * When set (for example http://127.0.0.1:8123), it takes the place of every URL's scheme, host
     * and port.
     */
    private static final String SERVER_PROPERTY = "gametools.server";

    /**
     * A cached pool reuses idle threads and adds new ones for concurrent requests, so requests run
     * in parallel and answers may arrive in a different order than they were sent.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private HTTPUtils() {
    }

    public static String getUrl(String path) {
        return SERVER_URL + path;
    }

    public static void httpGet(String url, HttpListener listener) {
        request("GET", url, null, false, listener);
    }

    public static void httpGetWithAppid(String url, HttpListener listener) {
        // The id is read from storage on every call, so GTCore.init must have run; Uri.encode
        // escapes it for a query string.
        String appId = Uri.encode(GTStorage.getStorage("INTERNAL_STORAGE_APPID", ""));
        // Adds & when the URL already has a query, else ?: /cfg?x=1 becomes /cfg?x=1&appid=<id>.
        request("GET", url + (url.contains("?") ? "&" : "?") + "appid=" + appId, null, false, listener);
    }

    public static void httpPostWithAppid(String url, JSONObject body, HttpListener listener) {
        httpPostWithAppid(url, body, false, listener);
    }

    /**
     * @param secret the answer carries credentials, so it is not logged
     */
    public static void httpPostWithAppid(String url, JSONObject body, boolean secret, HttpListener listener) {
        JSONObject params;
        try {
            // The body is copied through its text, so adding appid never changes the caller's
            // object; a null body becomes an object holding appid alone.
            params = body == null ? new JSONObject() : new JSONObject(body.toString());
            // An appid already present in body is overwritten with the stored one.
            params.put("appid", GTStorage.getStorage("INTERNAL_STORAGE_APPID", ""));
        } catch (JSONException e) {
            // Reaching this means body could not be copied; the caller gets it as an unchecked
            // exception on its own thread.
            throw new IllegalArgumentException(e);
        }
        request("POST", url, params.toString(), secret, listener);
    }

    private static void request(String method, String url, String body, boolean secret, HttpListener listener) {
        EXECUTOR.execute(() -> {
            // Stays -1 when the failure happens before any response code, such as a connect
            // timeout or a malformed URL.
            int status = -1;
            JSONObject result;
            boolean success = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(redirect(url)).openConnection();
                // 10 s to connect and 15 s per read, so a server that does not answer ends as a
                // failure instead of holding the worker thread.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod(method);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                // Any status outside 200–299 fails with that status and the reason phrase as msg;
                // a 404 gives code 404.
                if (status / 100 != 2) {
                    throw new Exception(connection.getResponseMessage());
                }
                try (InputStream in = connection.getInputStream()) {
                    // A 2xx body that is not a JSON object, such as an array, throws here and
                    // becomes a failure that keeps the 2xx status.
                    result = new JSONObject(read(in));
                }
                success = true;
            } catch (Exception e) {
                result = new JSONObject();
                try {
                    result.put("code", status);
                    // String.valueOf turns a null exception message into the text null instead of
                    // throwing.
                    result.put("msg", String.valueOf(e.getMessage()));
                } catch (JSONException ignored) {
                    // the keys and values are never invalid
                }
            }
            // Final copies for the posted lambda, since result and status are assigned more than
            // once above.
            final boolean ok = success;
            final JSONObject answer = result;
            final int code = status;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ok) {
                    // For secret requests only the status code is logged, never the body.
                    Logger.d(TAG, "%s %s -> %s", method, url, secret ? code : answer.toString());
                    listener.onSuccess(answer);
                } else {
                    Logger.d(TAG, "%s %s failed: %s", method, url, answer.toString());
                    listener.onFail(answer);
                }
            });
        });
    }

    private static String redirect(String url) throws MalformedURLException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server + new URL(url).getFile();
    }

    /**
     * Collects the whole stream in 4 KB chunks and decodes it once at the end, so a multibyte
     * UTF-8 character split across two chunks stays intact.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
