/*
 * Posts JSON payloads to the server and returns the parsed JSON reply. fetchJson sends an empty
 * payload through postWithInfo. postWithInfo copies the caller's keys, adds a timestamp and a
 * device and app info block read from SystemState, then calls postForm. postForm sends the JSON as
 * a single form field using a new HTTP client per call, which it shuts down afterwards. It fails
 * on any non-200 status or on an "error" object in the reply.
 */
package net.norvetro.api;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import lombok.NonNull;
import lombok.SneakyThrows;

import net.norvetro.core.SystemState;
import net.norvetro.util.JsonStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    @NonNull
    private final SystemState systemState;

    public ApiClient(@NonNull SystemState systemStateHolder) {
        if (systemStateHolder == null) {
            throw new NullPointerException("systemStateHolder");
        }
        systemState = systemStateHolder;
    }

    @NonNull
    private JSONObject buildSystemInfo() {
        try {
            return new JSONObject()
                    .put("application_id", systemState.getAppId())
                    .put("application_version", systemState.getAppVersion())
                    .put("apricot_version", systemState.getLibraryVersion())
                    .put("system_name", systemState.getOsName())
                    .put("system_version", systemState.getOsVersion())
                    .put("device_type", systemState.getDeviceType())
                    .put("device_id", systemState.getDeviceId())
                    .put("device_model", systemState.getDeviceModel())
                    .put("device_manufacturer", systemState.getManufacturer())
                    .put("advertising_id", systemState.getAndroidId())
                    .put("screen_dpi", systemState.getDensityDpi())
                    .put("screen_width", systemState.getScreenWidth())
                    .put("screen_height", systemState.getScreenHeight())
                    .put("timezone_offset", systemState.getUtcOffsetMinutes())
                    .put("locale_country", systemState.getCountry())
                    .put("locale_lang", systemState.getLanguage());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    public JSONObject fetchJson(@NonNull String url) throws IOException, JSONException {
        if (url == null) {
            throw new NullPointerException("url");
        }
        return postWithInfo(url, new JSONObject());
    }

    @NonNull
    public JSONObject postWithInfo(@NonNull String url, @NonNull JSONObject data) throws IOException, JSONException {
        if (url == null) {
            throw new NullPointerException("url");
        }
        if (data == null) {
            throw new NullPointerException("data");
        }

        // Copying leaves the caller's object unchanged. The timestamp and info keys overwrite any
        // same-named keys from data.
        JSONObject copy = new JSONObject();

        Iterator<?> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            copy.put(key, data.get(key));
        }

        copy
                .put("timestamp", System.currentTimeMillis())
                .put("info", buildSystemInfo());

        return postForm(url, copy);
    }

    @NonNull
    @SneakyThrows
    public JSONObject postForm(@NonNull String url, @NonNull JSONObject data) throws IOException, JSONException {
        if (url == null) {
            throw new NullPointerException("url");
        }
        if (data == null) {
            throw new NullPointerException("data");
        }


        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // The whole JSON text travels as one form parameter named "data", encoded as UTF-8.
        httpPost.setEntity(
                new UrlEncodedFormEntity(
                        Arrays.asList(
                                new BasicNameValuePair("data", data.toString())
                        ),
                        HTTP.UTF_8
                )
        );

        JSONObject jsonRoot;
        try {
            HttpResponse response = httpClient.execute(httpPost);

            // Only status 200 is accepted, so other 2xx codes also fail.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("Error loading data: server returned status '" + response.getStatusLine().getStatusCode() + "'");
            }

            jsonRoot = JsonStreamReader.readJson(response.getEntity().getContent());
        } finally {
            // Runs even when execute or reading the body throws, releasing the per-call client's
            // connections.
            httpClient.getConnectionManager().shutdown();
        }

        // A 200 reply can still fail. Example: {"error":{"code":7,"message":"x"}} raises "7: x",
        // and a missing code shows as 0.
        if (jsonRoot.has("error")) {
            JSONObject error = jsonRoot.getJSONObject("error");
            throw new Exception(error.optInt("code") + ": " + error.optString("message"));
        }

        return jsonRoot;
    }
}
