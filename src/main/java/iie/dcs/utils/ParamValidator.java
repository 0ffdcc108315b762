package iie.dcs.utils;

import java.util.regex.Pattern;

/**
 * Checks of the names and secrets the SDK calls take. null never passes. Characters are ASCII:
 * <ul>
 * <li>isValidName (application and container names): 1 to 64 characters (the device's name
 * limit), letters, digits, '_' and '-'.</li>
 * <li>isValidFileName: 1 to 64 characters, letters, digits, '_', '-' and '.', not starting with
 * '.'.</li>
 * <li>isValidPin: 6 to 16 printable characters other than space ('!' to '~').</li>
 * <li>isValidAppId: 1 to 64 characters, letters, digits, '_' and '-'.</li>
 * <li>isValidAppSecret: 1 to 128 printable characters other than space ('!' to '~').</li>
 * </ul>
 */
public final class ParamValidator
{
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    /**
     * The first class has no '.', so a leading dot never matches, and the second class adds up to
     * 63 more for 1 to 64 in all. For example "a.txt" passes and ".a" fails.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,63}");
    /**
     * '!' to '~' is 0x21 to 0x7E, which leaves out space, control characters and anything outside
     * ASCII.
     */
    private static final Pattern PIN = Pattern.compile("[!-~]{6,16}");
    private static final Pattern APP_SECRET = Pattern.compile("[!-~]{1,128}");

    private ParamValidator() {
    }

    public static boolean isValidName(String name) {
        return matches(NAME, name);
    }

    public static boolean isValidFileName(String fileName) {
        return matches(FILE_NAME, fileName);
    }

    public static boolean isValidPin(String pin) {
        return matches(PIN, pin);
    }

    public static boolean isValidAppId(String appId) {
        return matches(NAME, appId);
    }

    public static boolean isValidAppSecret(String appSecret) {
        return matches(APP_SECRET, appSecret);
    }

    private static boolean matches(Pattern pattern, String text) {
        // null fails before any matcher is made. matches() needs the whole text to fit, not just a
        // prefix.
        return (null != text) && pattern.matcher(text).matches();
    }
}
