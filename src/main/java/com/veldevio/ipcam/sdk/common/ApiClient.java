/*
 * Sends JSON requests over HttpURLConnection to a base server URL, with an optional bearer token,
 * and reports each result through an ApiCallback. Each request method queues its work on a cached
 * thread pool, so it returns at once and the callback runs on a worker thread, not the main
 * thread. All four request methods follow the same steps: build the URL, set 5-second connect and
 * read timeouts, attach the token if one is set, write a UTF-8 JSON body where given, then act on
 * the status code. A 200 body that is a JSON array is wrapped as {"data": [...]}, so onSuccess
 * always receives a JSONObject.
 */
package com.veldevio.ipcam.sdk.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private static final String TAG = "ApiClient";
    private String serverUrl;
    /**
     * Checked on every request; while it is null or empty, requests go out without an
     * Authorization header.
     */
    private String agcToken;
    /**
     * In a cached pool each queued request reuses an idle thread or gets a new one, so concurrent
     * calls run in parallel and may finish in any order.
     */
    private final ExecutorService executorService;

    public ApiClient(String serverUrl) {
        this.serverUrl = serverUrl;
        this.executorService = Executors.newCachedThreadPool();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * 设置 AGC Token
     */
    public void setAgcToken(String token) {
        this.agcToken = token;
        Log.d(TAG, "AGC Token已设置");
    }

    /**
     * 检查是否已设置 Token
     */
    public boolean hasAgcToken() {
        // An empty string counts as unset, so setAgcToken("") stops the header from being sent.
        return agcToken != null && !agcToken.isEmpty();
    }

    /**
     * Returns before the request is made; the callback is invoked later on the pool thread.
     */
    protected void get(String endpoint, ApiCallback callback) {
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(serverUrl + endpoint);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Timeouts are in milliseconds. A timeout raises an IOException and ends in the
                // catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                if (hasAgcToken()) {
                    connection.setRequestProperty("Authorization", "Bearer " + agcToken);
                }

                // Sends the request and blocks this worker thread until the status line arrives.
                int responseCode = connection.getResponseCode();
                // Only 200 counts as success; other 2xx codes such as 201 or 204 go to the generic
                // HTTP error branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = readResponse(connection);
                    // Checks the first non-blank character to choose array or object parsing, e.g.
                    // a body [1,2] reaches the callback as {"data":[1,2]}. An empty body fails
                    // JSONObject parsing and is reported through onError.
                    if (response.trim().startsWith("[")) {
                        JSONObject wrapperObject = new JSONObject();
                        wrapperObject.put("data", new JSONArray(response));
                        callback.onSuccess(wrapperObject);
                    } else {
                        callback.onSuccess(new JSONObject(response));
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // 401 and 403 both map to one fixed authentication message, and the status
                    // code itself is not passed on.
                    callback.onError("认证失败，请重新登录");
                } else {
                    callback.onError("HTTP错误: " + responseCode);
                }
            } catch (IOException | JSONException e) {
                // Malformed URLs, network errors, timeouts and unparseable bodies all end here,
                // and the exception message is passed on.
                Log.e(TAG, "GET请求失败: " + endpoint, e);
                callback.onError("请求失败: " + e.getMessage());
            } finally {
                // Runs on every path, errors included, so the connection is always released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Works like get but also sends a JSON request body; data must be non-null because toString is
     * called on it.
     */
    protected void post(String endpoint, JSONObject data, ApiCallback callback) {
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(serverUrl + endpoint);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // Must come before getOutputStream below, which needs the connection to allow a
                // request body.
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                if (hasAgcToken()) {
                    connection.setRequestProperty("Authorization", "Bearer " + agcToken);
                }

                // The body is written and the stream closed before getResponseCode, which is the
                // point where the request completes.
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = readResponse(connection);
                    if (response.trim().startsWith("[")) {
                        JSONObject wrapperObject = new JSONObject();
                        wrapperObject.put("data", new JSONArray(response));
                        callback.onSuccess(wrapperObject);
                    } else {
                        callback.onSuccess(new JSONObject(response));
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    callback.onError("认证失败，请重新登录");
                } else {
                    callback.onError("HTTP错误: " + responseCode);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "POST请求失败: " + endpoint, e);
                callback.onError("请求失败: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * DELETE without a body; status handling and callback rules are the same as in get.
     */
    protected void delete(String endpoint, ApiCallback callback) {
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(serverUrl + endpoint);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("DELETE");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                if (hasAgcToken()) {
                    connection.setRequestProperty("Authorization", "Bearer " + agcToken);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = readResponse(connection);
                    if (response.trim().startsWith("[")) {
                        JSONObject wrapperObject = new JSONObject();
                        wrapperObject.put("data", new JSONArray(response));
                        callback.onSuccess(wrapperObject);
                    } else {
                        callback.onSuccess(new JSONObject(response));
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    callback.onError("认证失败，请重新登录");
                } else {
                    callback.onError("HTTP错误: " + responseCode);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "DELETE请求失败: " + endpoint, e);
                callback.onError("请求失败: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * DELETE overload that carries a JSON body, written the same way as in post.
     */
    protected void delete(String endpoint, JSONObject data, ApiCallback callback) {
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(serverUrl + endpoint);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                if (hasAgcToken()) {
                    connection.setRequestProperty("Authorization", "Bearer " + agcToken);
                }

                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = readResponse(connection);
                    if (response.trim().startsWith("[")) {
                        JSONObject wrapperObject = new JSONObject();
                        wrapperObject.put("data", new JSONArray(response));
                        callback.onSuccess(wrapperObject);
                    } else {
                        callback.onSuccess(new JSONObject(response));
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    callback.onError("认证失败，请重新登录");
                } else {
                    callback.onError("HTTP错误: " + responseCode);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "DELETE请求失败: " + endpoint, e);
                callback.onError("请求失败: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Called only after a 200. Each line is trimmed and lines are joined with no separator, e.g.
     * "{\n  \"a\": 1\n}" becomes {"a": 1}.
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line.trim());
            }
            return response.toString();
        }
    }

    /**
     * Both methods are called on an executor worker thread, so any UI work must be posted to the
     * main thread.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }
}
