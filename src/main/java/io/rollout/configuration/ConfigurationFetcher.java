/*
 * Delivers configurations to a Handler from two sources in turn: first the cached response, on the
 * first fetch call only, and then the network. A successful network body is built into a
 * Configuration and stored through the cache loader. It is then reported with a flag telling
 * whether it differs from what was cached before. Failures are reported through Handler callbacks
 * tagged with a FetcherError, and the OkHttp response is closed once it has been obtained.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherError;
import io.rollout.client.FetcherStatus;
import io.rollout.logging.Logging;
import io.rollout.networking.RequestSender;
import io.rollout.networking.Response;
import io.rollout.networking.URLInfo;
import okhttp3.OkHttpClient;
import io.rollout.reporting.ErrorReporter;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcher {

    private ConfigurationFactory configurationFactory;
    private CachedConfigurationLoader cachedConfigurationLoader;
    /**
     * This flag is cleared on the first fetch before the load is attempted, so the cache is read
     * at most once, even when loading or building from it throws.
     */
    private boolean cacheLoadPending = true;
    private ErrorReporter errorReporter;
    private RequestSender requestSender;

    public ConfigurationFetcher(ConfigurationFactory configurationFactory, CachedConfigurationLoader cachedConfigurationLoader, OkHttpClient httpClient, ErrorReporter errorReporter) {
        this.configurationFactory = configurationFactory;
        this.cachedConfigurationLoader = cachedConfigurationLoader;
        this.errorReporter = errorReporter;
        this.requestSender = new RequestSender(httpClient);
    }

    /**
     * A single call can reach the handler twice: once with the cached configuration or its error,
     * and once more with the network result or error.
     */
    public void fetch(final URLInfo urlInfo, final Handler handler) {
        try {
            try {
                if (cacheLoadPending) {
                    cacheLoadPending = false;

                    Response cachedResponse = cachedConfigurationLoader.load();
                    if (cachedResponse != null) {
                        // changed is reported as false here; the status separates the embedded
                        // buffer from locally stored data by the loader's runtime type.
                        handler.onFetched(
                                configurationFactory.build(cachedResponse),
                                false,
                        cachedConfigurationLoader instanceof EmbeddedCacheConfiguration ? FetcherStatus.AppliedFromEmbedded :  FetcherStatus.AppliedFromLocalStorage);
                    }
                }
            } catch (Exception e) {
                Logging.getLogger().error("Failed to load cached configuration: " + e.getMessage());
                // A cache failure is reported but does not stop the network request below.
                handler.onError(e, FetcherError.Unknown);
            }

            Logging.getLogger().debug("Getting configuration from: " + urlInfo.getUrl().toString() + " at " + urlInfo.getPath());
            okhttp3.Response networkResponse = null;
            try {
                networkResponse = requestSender.sendRequest(urlInfo);
            } catch (IOException e) {
                try {
                    handler.onError(e, FetcherError.NetworkError);
                } catch (Exception ex) {
                    errorReporter.report("Unexpected error. Failed to handle configuration error", ex);
                }
                // Nothing is closed on this path because no response was obtained; if the handler
                // throws, the error is reported rather than propagated.
                return;
            }

            try {

                // A non-2xx status goes to onFailure with the raw response; the finally block
                // still closes that response after the handler returns.
                if (!networkResponse.isSuccessful()) {
                    handler.onFailure(networkResponse, FetcherError.NetworkError);
                    return;
                }

                Response result;

                try {
                    result = new Response(
                            networkResponse.code(),
                            networkResponse.headers().toMultimap(),
                            networkResponse.body().bytes(),
                            urlInfo.isRoxyMode());

                    JSONObject json = result.getJSONObject();
                    Logging.getLogger().debug("Received configuration: " + json.toString());


                    // A "result" of 404 in the body means the request succeeded but no configuration is available
                    if (!(json.has("result") && json.get("result") instanceof Integer && (int)json.get("result") == 404))
                    {
                        // The configuration is built before the cache is touched, so a body that
                        // fails parsing or signature checks never overwrites the stored response.
                        Configuration newConfiguration = configurationFactory.build(result);

                        // The previous cached response must be read before update replaces it.
                        // changed then follows Response.equals, so it is true when nothing was
                        // cached before (null).
                        Response currentConfig = cachedConfigurationLoader.load();
                        cachedConfigurationLoader.update(result);

                        handler.onFetched(newConfiguration, !result.equals(currentConfig), FetcherStatus.AppliedFromNetwork);
                    } else {
                        handler.onSuccessWithFailureResult(networkResponse);
                    }
                } catch (JSONException e) {
                    // JSON errors and date parse errors both map to CorruptedJson; a
                    // SecurityException from building maps to SignatureVerificationError.
                    errorReporter.report("Failed to parse JSON configuration", e);
                    handler.onError(e, FetcherError.CorruptedJson);
                } catch (ParseException e) {
                    errorReporter.report("Failed to parse configuration signature date", e);
                    handler.onError(e, FetcherError.CorruptedJson);
                } catch (SecurityException e) {
                    errorReporter.report("Failed to validate signature", e);
                    handler.onError(e, FetcherError.SignatureVerificationError);
                } catch (Exception e) {
                    errorReporter.report("Uncaught exception", e);
                    handler.onError(e, FetcherError.Unknown);
                }
            } finally {
                // networkResponse is non-null here, because a failed send has already returned;
                // closing it releases the body even when a handler callback threw.
                networkResponse.close();
            }
        } catch (Exception e) {
            // Catches anything thrown outside the inner handlers, such as an exception thrown by
            // onFailure or by onSuccessWithFailureResult.
            handler.onError(e, FetcherError.Unknown);
        }
    }

    public interface Handler {
        void onFetched(Configuration configuration, boolean changed, FetcherStatus status);

        void onError(Throwable error, FetcherError details);

        void onFailure(okhttp3.Response errorResponse, FetcherError details);

        void onSuccessWithFailureResult(okhttp3.Response networkResponse);
    }
}
