/*
 * Logs a library error and, when the environment has a server URL, posts a small JSON report of it
 * to that server's /device/error_report path through OkHttp without waiting for the answer. The
 * report holds the message, the exception's class and message, the app key, the library version
 * and the buid. Each call reads the server URL from settings again, so it follows whatever
 * environment the settings hold at that moment. Problems while building or sending the report are
 * logged at debug level instead of being thrown.
 */
package io.rollout.reporting;

import io.rollout.client.Settings;
import io.rollout.configuration.BUID;
import io.rollout.logging.Logging;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Logs library errors and sends a short report of each to the environment's server.
 */
public class ErrorReporter {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final DeviceProperties deviceProperties;
    private final BUID buid;
    private final Settings settings;

    public ErrorReporter(OkHttpClient httpClient, DeviceProperties deviceProperties, BUID buid, Settings settings) {
        this.httpClient = httpClient;
        this.deviceProperties = deviceProperties;
        this.buid = buid;
        this.settings = settings;
    }

    /**
     * Sends without waiting; a report that cannot be sent is only logged at debug level. Without a
     * server URL the error is only logged.
     */
    public void report(String message, Exception e) {
        // The error is logged first, so it is recorded even when no report can be sent.
        Logging.getLogger().error(message, e);

        URL serverURL = settings.getRolloutEnvironment().getServerURL();
        if (serverURL == null) {
            return;
        }

        // The catch covers building the JSON and the request, for example a URL string OkHttp
        // rejects, so report never throws from here.
        try {
            JSONObject payload = new JSONObject();
            payload.put("message", message);
            payload.put("exception", e.getClass().getName());
            // org.json's put with a null value removes the key, so a null exception message, app
            // key or buid leaves that field out of the payload.
            payload.put("exception_message", e.getMessage());
            payload.put(DeviceProperties.PropertyType.APP_KEY.toString(),
                    deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.APP_KEY.toString()));
            payload.put(DeviceProperties.PropertyType.LIB_VERSION.toString(), deviceProperties.getLibVersion());
            payload.put(DeviceProperties.PropertyType.BUID.toString(),
                    buid.getQueryStringParts().get(DeviceProperties.PropertyType.BUID.toString()));

            Request request = new Request.Builder()
                    .url(serverURL.toString() + "/device/error_report")
                    .post(RequestBody.create(payload.toString(), JSON))
                    .build();

            // enqueue returns at once, and OkHttp calls one of the two callbacks later on its own
            // dispatcher thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    Logging.getLogger().debug("Failed to send error report", error);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        Logging.getLogger().debug("Error report answered with code " + response.code());
                    }
                    // The response is closed without reading its body, which releases its
                    // connection.
                    response.close();
                }
            });
        } catch (Exception sendError) {
            Logging.getLogger().debug("Failed to send error report", sendError);
        }
    }
}
