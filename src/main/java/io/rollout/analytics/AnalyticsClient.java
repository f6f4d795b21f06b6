package io.rollout.analytics;

import io.rollout.analytics.serialization.AnalyticsReportJsonSerializer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

/**
 * Posts batches of events to the analytics URL as one JSON report.
 */
public class AnalyticsClient {
    /**
     * The charset is declared so the serialized text is sent as UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final AnalyticsReportBase reportBase;
    private final AnalyticsReportJsonSerializer reportSerializer;
    private final String url;
    private final OkHttpClient httpClient;

    public AnalyticsClient(AnalyticsReportBase reportBase, AnalyticsReportJsonSerializer reportSerializer, String url, OkHttpClient httpClient) {
        this.reportBase = reportBase;
        this.reportSerializer = reportSerializer;
        this.url = url;
        this.httpClient = httpClient;
    }

    /**
     * Sends on the calling thread. A failed post or a non-2xx answer throws IOException, and the
     * events are not kept for a retry.
     */
    public void send(List<AnalyticsEvent> events) throws IOException {
        // The report's time field is stamped here, when the body is built, not when the post
        // completes.
        String body = reportSerializer.toJson(reportBase, events);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body, JSON))
                .build();

        // Try-with-resources closes the response on every path, including the throw below.
        try (Response response = httpClient.newCall(request).execute()) {
            // Any non-2xx status, for example 500, throws with that code. The response body is not
            // read.
            if (!response.isSuccessful()) {
                throw new IOException("Analytics report failed with status " + response.code());
            }
        }
    }
}
