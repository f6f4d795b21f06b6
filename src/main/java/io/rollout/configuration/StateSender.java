/*
 * Reports the SDK's current state to the server after flags or custom properties are added. Both
 * kinds of addition call the debouncer, which holds the scheduled executor and a runnable that
 * calls send. send gets its parameters from the URL builder. In self-managed environments it sends
 * them straight to the API; otherwise it tries the cache endpoint first and falls back to the API
 * only when the cache answers 403, 404 or a body result of 404. Errors inside send are reported or
 * logged instead of being thrown to its caller.
 */
package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.events.Pubsub;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxStringBase;
import io.rollout.logging.Logging;
import io.rollout.networking.RequestSender;
import io.rollout.networking.Response;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import okhttp3.OkHttpClient;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.utils.Debouncer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class StateSender {

    Debouncer debouncer;
    OkHttpClient httpClient;
    DeviceProperties deviceProperties;
    URLBuilder urlBuilder;
    RequestSender requestSender;
    ErrorReporter errorReporter;
    Settings settings;

    public StateSender(
            OkHttpClient httpClient, URLBuilder urlBuilder, DeviceProperties deviceProperties, Pubsub<RoxStringBase> variantPubsub, CustomPropertiesRepository customPropertiesRepository, ErrorReporter errorReporter, ScheduledExecutorService scheduledExecutor, Settings settings) {
        debouncer = new Debouncer(3000, new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, scheduledExecutor);

        this.httpClient = httpClient;
        this.deviceProperties = deviceProperties;
        this.urlBuilder = urlBuilder;

        this.requestSender = new RequestSender(httpClient);
        this.errorReporter = errorReporter;
        this.settings = settings;

        variantPubsub.addListener(FeatureFlagsRepository.flagAddedEvent, new Pubsub.Listener() {
            @Override
            public void onEventReceived(String key, Object value) {
                debouncer.Invoke();
            }
        });

        customPropertiesRepository.subscribeToPropertyAdded(new CustomPropertiesRepository.Listener() {
            @Override
            public void propertyAdded() {
                debouncer.Invoke();
            }
        });
    }

    /**
     * Puts the status code and the body text into log messages.
     */
    private static String formatResponse(Response response) {
        return String.format("code:%s body:%s", response.getStatusCode(), response.getString());
    }

    // Returns true when the state should be sent to the API instead
    private Boolean sendStateToCache(Map<String, Object> parameters) throws Exception {

        // A transport IOException from sendRequest is thrown outside the inner try, so it reaches
        // send, which reports it and skips the API.
        URLInfo urlInfo = urlBuilder.buildStateForCaching(parameters);

        okhttp3.Response networkResponse = requestSender.sendRequest(urlInfo);
        try {
            try {
                Response response = Response.createFromNetworkResponse(networkResponse, urlInfo.isRoxyMode());
                if (!networkResponse.isSuccessful()) {
                    // 403 and 404 are the only failing statuses that trigger the API fallback; any
                    // other failing status is logged at debug level and returns false.
                    if (networkResponse.code() == 404 || networkResponse.code() == 403) {
                        return true;
                    }
                    else {
                        Logging.getLogger().debug("Send State failed. response: " + formatResponse(response));
                    }
                    return false;
                }
                JSONObject json = response.getJSONObject();
                // A successful status can still carry result 404 in its JSON body, and that also
                // triggers the fallback.
                if (json.has("result") && json.get("result") instanceof Integer && (int) json.get("result") == 404) {
                    return true;
                }
            } catch (JSONException json) {
                errorReporter.report("Failed to parse send state response to JSON", json);
                return false;
            } catch (IOException io) {
                errorReporter.report("Failed to process send state response", io);
                return false;
            }
        } finally {
            if (networkResponse != null) {
                networkResponse.close();
            }
        }
        // Reached only for a successful status whose body does not hold a result of 404.
        Logging.getLogger().debug("Send State call to Cache succeeded");
        return false;
    }

    private void sendStateToApi(Map<String, Object> parameters) throws Exception {
        URLInfo urlInfo = urlBuilder.buildStateForApi(parameters);
        okhttp3.Response networkResponse = requestSender.sendRequest(urlInfo);
        try {
            // A non-2xx response is logged with its body when the body can be read, and with only
            // the status code otherwise; it is neither retried nor thrown.
            if (!networkResponse.isSuccessful()) {

                try {
                    Response response = Response.createFromNetworkResponse(networkResponse, urlInfo.isRoxyMode());
                    Logging.getLogger().error(String.format("Send State to api failed with error. response: %s", formatResponse(response)));
                } catch (IOException e) {
                    Logging.getLogger().debug("Could not parse send state to api response body, status code:" + networkResponse.code(), e);
                }
            } else {
                Logging.getLogger().debug("Send State call to Api succeeded");
            }
            return;
        } finally {
            if (networkResponse != null){
                networkResponse.close();
            }
        }
    }

    public void send(){
        try {
            Map<String, Object> parameters = urlBuilder.prepareSendStateParameters();
            // Self-managed environments skip the cache endpoint entirely.
            if (settings.getRolloutEnvironment().getIsSelfManaged()) {
                sendStateToApi(parameters);
            }
            else if (sendStateToCache(parameters)) {
                Logging.getLogger().debug("Failed to send state to cache. Trying to send state to Api");
                sendStateToApi(parameters);
            }
        } catch (Exception e) {
            errorReporter.report("Failed to send state", e);
        }
    }
}
