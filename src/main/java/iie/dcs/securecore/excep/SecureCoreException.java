package iie.dcs.securecore.excep;

/**
 * Thrown by the SKF calls that return data or a handle. It carries the failing call's result code
 * (a ResultCode value, or the native library's own code).
 */
public class SecureCoreException extends Exception
{
    private final int mCode;

    public SecureCoreException(int code) {
        // Hex is lower case with no leading zeros; for example, code 26 gives "SKF error 0x1a".
        super("SKF error 0x" + Integer.toHexString(code));
        mCode = code;
    }

    /**
     * The raw code, which may have no ResultCode constant.
     */
    public final int getCode() {
        return mCode;
    }
}
