package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.networking.Response;
import io.rollout.security.SignatureVerifier;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Configuration from a signed envelope: {"data": configuration JSON text,
 * "signature_v0": its signature, "signed_date": the signing date}.
 */
public class ConfigurationFactory {
    private final SignatureVerifier signatureVerifier;
    private final Settings settings;

    public ConfigurationFactory(SignatureVerifier signatureVerifier, Settings settings) {
        this.signatureVerifier = signatureVerifier;
        this.settings = settings;
    }

    /**
     * @throws SecurityException when the data does not match its signature
     */
    public Configuration build(Response response) throws JSONException, ParseException {
        JSONObject json = response.getJSONObject();
        // getString throws JSONException when "data" is missing.
        String data = json.getString("data");

        // Roxy and self-managed servers hold no signing key, so their answers are not signed.
        if (!response.isRoxyMode() && !settings.getRolloutEnvironment().getIsSelfManaged()) {
            // optString gives null when the envelope has no "signature_v0".
            signatureVerifier.verify(data, json.optString("signature_v0", null));
        }

        // The data is JSON text parsed only after the check above, so the signature covers the
        // text exactly as received. The signed date is passed raw and may be null.
        return new ConfigurationBuilder().setJsonObject(new JSONObject(data), json.opt("signed_date")).build();
    }
}
