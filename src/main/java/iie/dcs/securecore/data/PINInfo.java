/*
 * Reports PIN state, namely the maximum and remaining retry counts and whether the default PIN is
 * still in use. It carries this through a Parcel as three ints in the order max, remaining,
 * default flag.
 */
package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class PINInfo implements Parcelable
{
    public static final Creator CREATOR = new PINInfoCreator();

    private int mMaxRetryCount = 0;    // 最大重试次数
    private int mRemainRetryCount = 0;    // 剩余重试次数
    /**
     * A new instance reports the default PIN as in use until it is set otherwise or read from a
     * parcel.
     */
    private boolean mDefaultPIN = true;    // 是否使用默认PIN码

    public PINInfo() {
    }

    public PINInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public final int getRemainRetryCount() {
        return mRemainRetryCount;
    }

    public final boolean isDefaultPIN() {
        return mDefaultPIN;
    }

    public final void readFromParcel(Parcel source) {
        mMaxRetryCount = source.readInt();
        mRemainRetryCount = source.readInt();
        // The flag travels as an int, 1 for true and 0 for false; any value other than 1 reads
        // back as false.
        mDefaultPIN = (1 == source.readInt());
    }

    public final void setDefaultPIN(boolean isDefault) {
        mDefaultPIN = isDefault;
    }

    public final void setMaxRetryCount(int count) {
        mMaxRetryCount = count;
    }

    public final void setRemainRetryCount(int count) {
        mRemainRetryCount = count;
    }

    @Override
    public final String toString() {
        String sResult = "";
        sResult += "Max Retry Count:" + mMaxRetryCount + ", ";
        sResult += "Remain Retry Count:" + mRemainRetryCount + ", ";
        sResult += "Default PIN:" + mDefaultPIN + ". ";

        return sResult;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMaxRetryCount);
        dest.writeInt(mRemainRetryCount);
        dest.writeInt(mDefaultPIN ? 1 : 0);
    }
}
