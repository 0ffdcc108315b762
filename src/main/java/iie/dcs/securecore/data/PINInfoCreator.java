/*
 * Lets Android rebuild PINInfo objects, and arrays of them, from a Parcel, each through PINInfo's
 * Parcel constructor.
 */
package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PINInfo.CREATOR: builds each PINInfo through its Parcel constructor.
 */
final class PINInfoCreator implements Parcelable.Creator<PINInfo>
{
    @Override
    public PINInfo createFromParcel(Parcel source) {
        return new PINInfo(source);
    }

    @Override
    public PINInfo[] newArray(int size) {
        return new PINInfo[size];
    }
}
