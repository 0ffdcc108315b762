/*
 * Lets Android rebuild EnvelopedKeyBlob objects, and arrays of them, from a Parcel; each object
 * comes from the blob's own Parcel constructor.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * EnvelopedKeyBlob.CREATOR: builds each EnvelopedKeyBlob through its Parcel constructor.
 */
final class EnvelopedKeyBlobCreator implements Parcelable.Creator<EnvelopedKeyBlob> {
    @Override
    public EnvelopedKeyBlob createFromParcel(Parcel source) {
        return new EnvelopedKeyBlob(source);
    }

    @Override
    public EnvelopedKeyBlob[] newArray(int size) {
        return new EnvelopedKeyBlob[size];
    }
}
