package org.renvimex.datamodule.base64;

/**
 * Base64 encoding, handed on to java.util.Base64.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
