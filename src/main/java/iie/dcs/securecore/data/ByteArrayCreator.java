/*
 * Lets Android rebuild ByteArray objects, and arrays of them, from a Parcel, each through
 * ByteArray's Parcel constructor.
 */
package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ByteArray.CREATOR: builds each ByteArray through its Parcel constructor.
 */
final class ByteArrayCreator implements Parcelable.Creator<ByteArray>
{
    @Override
    public ByteArray createFromParcel(Parcel source) {
        return new ByteArray(source);
    }

    @Override
    public ByteArray[] newArray(int size) {
        return new ByteArray[size];
    }
}
