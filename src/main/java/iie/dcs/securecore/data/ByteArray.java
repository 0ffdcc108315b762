/*
 * Wraps a byte array so it can cross a Parcel while keeping null distinct from an empty array.
 * writeToParcel writes the length first, with -1 for null, then the bytes. readFromParcel consumes
 * them in the same order.
 */
package iie.dcs.securecore.data;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

public final class ByteArray implements Parcelable
{
    public static final Creator CREATOR = new ByteArrayCreator();

    private byte[] mByteArray = null;

    public ByteArray() {
        mByteArray = null;
    }

    public ByteArray(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final byte[] getByteArray() {
        return mByteArray;
    }

    public final void readFromParcel(Parcel source) {
        int len = source.readInt();
        if (-1 == len) {
            mByteArray = null;
        }
        else {
            mByteArray = newByteArray(source, len);
            source.readByteArray(mByteArray);
        }
    }

    /**
     * Checks the length against the bytes left in the parcel before allocating. A negative or
     * oversized length then throws BadParcelableException instead of allocating a huge array.
     */
    private static byte[] newByteArray(final Parcel parcel, final int size) {
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }

    public final void setByteArray(byte[] byteArray) {
        mByteArray = byteArray;
    }

    @Override
    public final String toString() {
        String sResult = "";
        if (null == mByteArray) {
            sResult = "(null)";
        }
        else {
            sResult = StringUtils.bytesToHexString(mByteArray);
        }

        return sResult;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(null == mByteArray ? -1 : mByteArray.length);
        if (null != mByteArray) {
            dest.writeByteArray(mByteArray);
        }
    }
}
