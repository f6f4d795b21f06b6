/*
 * Builds an OkHttp client for each outbound channel from one base builder: a one-connection pool,
 * read and connect timeouts in milliseconds, and an interceptor that logs each request under the
 * channel name and reroutes it through the environment's proxy when one is set. Only the state
 * sender adds a disk cache. The interceptor is an inner class and reads the enclosing factory's
 * settings when each builder is made.
 */
package io.rollout.networking;

import io.rollout.client.ProxyConfig;
import io.rollout.client.Settings;
import io.rollout.logging.Logging;
import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    /**
     * Maximum size in bytes of the state sender's disk cache.
     */
    long cacheSize = 1024L;
    private Settings settings;


    public HttpClientFactory(final Settings settings) {
        this.settings = settings;
    }

    public OkHttpClient.Builder newClientBuilder(final String name,
                                                 final long readTimeout,
                                                 final long connectTimeout) {
        // Each builder gets its own pool, which keeps at most one idle connection for one minute.
        ConnectionPool connectionPool = new ConnectionPool(1,  1, TimeUnit.MINUTES);
        return new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .addInterceptor(new LoggingInterceptor(name))
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
    }

    public OkHttpClient stateSenderClient() {
        // Reads time out after 10 seconds (10 * 1000 ms) and connects after 15 seconds.
        OkHttpClient.Builder builder = newClientBuilder("STATE_SENDER", 10 * 1000L, 15 * 1000L);

        if (settings != null && !settings.isStateSenderCachingDisabled()) {
            // The cache sits in a state subfolder of the writable cache path; with null settings
            // or caching disabled the client has no cache.
            builder.cache(new Cache(new File(settings.getWritableCachePath(), "state"), cacheSize));
        }
        return builder.build();
    }

    public OkHttpClient analyticsClient() {
        OkHttpClient.Builder builder = newClientBuilder("ANALYTICS_SENDER", 10 * 1000L, 15 * 1000L);

        return builder.build();
    }

    public OkHttpClient configurationFetcherClient() {
        return newClientBuilder("CONFIG_FETCHER", 10 * 1000L, 15 * 1000L).build();
    }

    public OkHttpClient bugsnagClient() {
        return newClientBuilder("BUGSNAG", 10 * 1000L, 15 * 1000L).build();
    }

    public OkHttpClient pushClient() {
        // Push uses 60 second timeouts for both reading and connecting.
        return newClientBuilder("PUSH_NOTIFICATIONS", 60 * 1000L, 60 * 1000L).build();
    }

final class LoggingInterceptor implements Interceptor {
    private final String name;
    private final ProxyConfig proxyConfig;
    private LoggingInterceptor(String name) {
        this.name = name;
        // The proxy config is fetched once for each interceptor rather than on every request.
        this.proxyConfig = settings.getRolloutEnvironment().getProxyConfig();
    }

    @Override
    public okhttp3.Response intercept(final Chain chain) throws IOException {
        if(proxyConfig != null) {
        Request request = chain.request();
        URL originalUrl = request.url().url();

            // Headers, method, body, cache control and tag are copied from the original, so only
            // the destination changes.
            URL proxiedUrl = proxyConfig.buildSimpleProxyURL(originalUrl);
        Request.Builder builder = new Request.Builder();
        builder
                .url(proxiedUrl)
                .headers(request.headers())
                .method(request.method(), request.body())
                .cacheControl(request.cacheControl())
                .tag(request.tag());

        Logging.getLogger().debug("[" + name + "] proxying " + originalUrl);
        return chain.proceed(builder.build());
        } else {
            Logging.getLogger().debug("[" + name + "] NOT proxying " + chain.request().url());
            return chain.proceed(chain.request());
        }
    }
  }
}
