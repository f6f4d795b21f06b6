package io.rollout.hashing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digests of the UTF-8 bytes of a string.
 */
public final class MD5 {
    private MD5() {}

    /**
     * @return the digest as lowercase hex
     */
    public static String hash(String value) {
        // HexFormat.of() gives two lowercase digits per byte, so 32 characters for the 16-byte
        // digest.
        return HexFormat.of().formatHex(digest(value));
    }

    /**
     * @return the first four bytes of the digest read as a little-endian int
     */
    public static int hashAsInt(String value) {
        // Only 4 of the 16 bytes count, and the result may be negative: bytes 01 02 03 04 give
        // 0x04030201.
        return ByteBuffer.wrap(digest(value), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] digest(String value) {
        try {
            // A new MessageDigest per call, since one instance must not be shared between threads.
            return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5.
            throw new IllegalStateException(e);
        }
    }
}
