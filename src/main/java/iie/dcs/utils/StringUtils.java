package iie.dcs.utils;

/**
 * Hex text for byte arrays: two upper-case digits per byte, no separators.
 */
public final class StringUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    /**
     * A null array gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (null == bytes) {
            return "";
        }

        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            text[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(text);
    }

    /**
     * Reads upper- or lower-case digits. Text of odd length is read as if it had a leading '0',
     * so "ABC" gives {0x0A, 0xBC}. Null gives an empty array; a character that is not a hex digit
     * throws IllegalArgumentException.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (null == hex) {
            return new byte[0];
        }
        if (1 == hex.length() % 2) {
            hex = "0" + hex;
        }

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
        }
        return bytes;
    }

    private static int digit(char c) {
        int value = Character.digit(c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("not a hex digit: " + c);
        }
        return value;
    }
}
