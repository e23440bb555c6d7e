package com.mitabex.cooleer.utils;

public class BufChangeHex {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two characters per byte, no separators.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte into 0..255 before indexing: (byte) 0xF0 is -16, which
            // becomes 240, written "F0".
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    public static String byteToHex(byte b) {
        return bytesToHex(new byte[]{b});
    }

    public static byte[] hexToByteArray(String hex) {
        // An odd trailing character is dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Tilt angle in degrees: the first two option bytes (the first four hex characters) as a
     * signed big-endian number. A buffer shorter than two bytes carries no angle and gives 0.
     */
    public static float getAngle(String hex) {
        if (hex.length() < 4) {
            return 0;
        }
        // The cast to short makes 8000..FFFF negative: "FFF6" is 65526, read as -10.
        return (short) Integer.parseInt(hex.substring(0, 4), 16);
    }
}
