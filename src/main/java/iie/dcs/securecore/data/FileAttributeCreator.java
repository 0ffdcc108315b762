/*
 * Lets Android rebuild FileAttribute objects, and arrays of them, from a Parcel, each through
 * FileAttribute's Parcel constructor.
 */
package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * FileAttribute.CREATOR: builds each FileAttribute through its Parcel constructor.
 */
final class FileAttributeCreator implements Parcelable.Creator<FileAttribute>
{
    @Override
    public FileAttribute createFromParcel(Parcel source) {
        return new FileAttribute(source);
    }

    @Override
    public FileAttribute[] newArray(int size) {
        return new FileAttribute[size];
    }
}
