/*
 * Lets Android rebuild RSAPublicKeyBlob objects, and arrays of them, from a Parcel; each object
 * comes from the blob's own Parcel constructor.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RSAPublicKeyBlob.CREATOR: builds each RSAPublicKeyBlob through its Parcel constructor.
 */
final class RSAPublicKeyBlobCreator implements Parcelable.Creator<RSAPublicKeyBlob> {
    @Override
    public RSAPublicKeyBlob createFromParcel(Parcel source) {
        return new RSAPublicKeyBlob(source);
    }

    @Override
    public RSAPublicKeyBlob[] newArray(int size) {
        return new RSAPublicKeyBlob[size];
    }
}
