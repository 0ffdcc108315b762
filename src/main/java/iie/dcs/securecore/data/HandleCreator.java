package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handle.CREATOR: builds each Handle through its Parcel constructor.
 */
final class HandleCreator implements Parcelable.Creator<Handle>
{
    @Override
    public Handle createFromParcel(Parcel source) {
        // Reads the handle in the order its writer put it into the Parcel.
        return new Handle(source);
    }

    @Override
    public Handle[] newArray(int size) {
        // The new array holds only nulls.
        return new Handle[size];
    }
}
