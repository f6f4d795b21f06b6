package io.rollout.utils;

/**
 * Base64 decoding over java.util.Base64.
 */
public final class Base64 {
    private Base64() {}

    /**
     * Decodes standard (RFC 4648) Base64 text.
     *
     * @param flags 0, the default; no other flags are defined
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String encoded, int flags) {
        // flags is ignored. Every call uses the basic decoder, which rejects line breaks and
        // URL-safe characters.
        return java.util.Base64.getDecoder().decode(encoded);
    }
}
