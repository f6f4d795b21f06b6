package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

public class CustomEnvironment extends AbstractEnvironment {

	/**
	 * An environment with no URLs; set them with the setters of AbstractEnvironment.
	 *
	 * @param selfManaged whether the server is self managed
	 */
	public CustomEnvironment(boolean selfManaged) {
		super("CUSTOM", selfManaged);
	}

	/**
	 * Copies another environment and prefixes only the server URL host. With "eu-", host
	 * "api.host" becomes "eu-api.host". Protocol, port and path are kept.
	 */
	CustomEnvironment(IEnvironment environment, String hostPrefix) {
		super("CUSTOM", environment.getIsSelfManaged());
		
		URL oldUrl = environment.getServerURL(); 
		URL newUrl;
		try {
			String oldHost = oldUrl.getHost();
			String newHost = hostPrefix + oldHost;
			newUrl = new URL(oldUrl.getProtocol(), newHost, oldUrl.getPort(), oldUrl.getFile());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		setServerURL(newUrl);
		
		// Analytics, cache-miss, state and push URLs and the proxy are copied unprefixed.
		setAnalyticsURL(environment.getAnalyticsURL());
		setCacheMissURL(environment.getCacheMissURL());
		setStateURL(environment.getStateURL());
		setPushURL(environment.getPushURL());
		setProxyConfig(environment.getProxyConfig());
	}

}
