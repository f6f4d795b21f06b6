package io.rollout.networking;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.Map;

/**
 * Sends a request described by a URLInfo and waits for the answer; the caller closes it.
 */
public class RequestSender {
    private final OkHttpClient httpClient;

    public RequestSender(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public okhttp3.Response sendRequest(URLInfo urlInfo) throws IOException {
        Request request;
        // The factories never set both flags; either one alone selects a GET.
        if (urlInfo.isFromCache() || urlInfo.isRoxyMode()) {
            // GET with the parameters as the query string.
            HttpUrl.Builder url = HttpUrl.get(urlInfo.getUrl().toString()).newBuilder();
            for (Map.Entry<String, Object> param : urlInfo.getParams().entrySet()) {
                // String.valueOf turns a null value into the text "null".
                url.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
            request = new Request.Builder().url(url.build()).get().build();
        } else {
            // POST with the parameters form-encoded.
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> param : urlInfo.getParams().entrySet()) {
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
            // The parameters go in the body only; the URL carries none.
            request = new Request.Builder().url(urlInfo.getUrl()).post(form.build()).build();
        }
        // Blocks until the answer arrives; any HTTP status, including errors, comes back as a
        // response, and only transport failures throw IOException.
        return httpClient.newCall(request).execute();
    }
}
