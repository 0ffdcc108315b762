package iie.dcs.securecore.data;

/**
 * An int output parameter: the native call stores the value with setInt, the caller reads it with
 * getInt. A new one holds 0.
 */
public final class Int
{
    /**
     * Stays 0 if the call never reaches setInt.
     */
    private int mValue = 0;

    public Int() {
    }

    public final int getInt() {
        return mValue;
    }

    public final void setInt(int value) {
        mValue = value;
    }
}
