/*
 * Converts between byte arrays and hex text, two characters per byte in both directions.
 */
package iie.dcs.utils;

/**
 * Hex text for byte arrays: two upper-case digits per byte, no separators.
 */
public final class StringUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    public static String bytesToHexString(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift is arithmetic, so a negative byte brings sign bits down, and masking with
            // 0x0F keeps one digit: 0xA5 is -91, -91 >> 4 is -6, and -6 & 0x0F is 10, giving 'A'.
            text[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            text[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(text);
    }

    /**
     * Reads upper- or lower-case digits.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
