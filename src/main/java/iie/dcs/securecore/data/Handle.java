/*
 * Wraps an int handle value, with NullHandle (0) as the default, and passes it through a Parcel as
 * a single int.
 */
package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class Handle implements Parcelable
{
    public static final Creator CREATOR = new HandleCreator();

    public static final int NullHandle = 0;

    private int mHandle = 0;

    public Handle() {
        mHandle = NullHandle;
    }

    public Handle(int handleValue) {
        mHandle = handleValue;
    }

    public Handle(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final int getHandle() {
        return mHandle;
    }

    public final void readFromParcel(Parcel source) {
        mHandle = source.readInt();
    }

    public final void setHandle(int handle) {
        mHandle = handle;
    }

    @Override
    public final String toString() {
        // The int is widened to long, so a negative handle prints sign-extended: -1 gives
        // "0Xffffffffffffffff". The prefix uses an uppercase X.
        return "0X" + Long.toHexString(mHandle);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mHandle);
    }
}
