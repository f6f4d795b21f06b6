package io.rollout.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks configuration signatures (SHA256withRSA) against the public key shipped as a resource.
 */
public class SignatureVerifier {
    private static final String PUBLIC_KEY_RESOURCE = "/io/rollout/security/configuration-signing.pub";
    private static final String ALGORITHM = "SHA256withRSA";

    private final PublicKey publicKey;

    public SignatureVerifier() {
        // The key is loaded once. A missing or unreadable resource fails this constructor with
        // IllegalStateException, not verify.
        this.publicKey = loadPublicKey();
    }

    /**
     * @param data            the signed text; its UTF-8 bytes are checked
     * @param signatureBase64 the signature, base64 encoded
     * @throws SecurityException when the signature is missing, not base64, or does not match
     */
    public void verify(String data, String signatureBase64) {
        if (data == null || signatureBase64 == null) {
            throw new SecurityException("Missing data or signature");
        }
        boolean valid;
        try {
            // The basic decoder rejects line breaks and URL-safe characters with
            // IllegalArgumentException, which becomes a SecurityException below.
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            // A new Signature for each call, because a Signature object keeps state between update
            // and verify.
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(publicKey);
            // The exact UTF-8 bytes are checked, so any change to the text, whitespace included,
            // fails verification.
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(signatureBytes);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Decoding and crypto failures surface as the same SecurityException type as a
            // mismatch.
            throw new SecurityException("Failed to verify signature", e);
        }
        if (!valid) {
            throw new SecurityException("Signature does not match");
        }
    }

    private static PublicKey loadPublicKey() {
        try (InputStream in = SignatureVerifier.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + PUBLIC_KEY_RESOURCE);
            }
            // PEM: drop the BEGIN/END lines and the line breaks, keep the base64 DER.
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "")
                    .replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(pem);
            // X509EncodedKeySpec expects a SubjectPublicKeyInfo DER, the "PUBLIC KEY" PEM form, so
            // a PKCS#1 "RSA PUBLIC KEY" file fails here.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Failed to load the configuration signing key", e);
        }
    }
}
