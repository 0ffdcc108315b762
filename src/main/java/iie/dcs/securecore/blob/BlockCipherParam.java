/*
 * Holds the parameters for a block cipher call and carries them across processes as a Parcelable:
 * an IV, a padding type kept as its int value, and a feedback bit length. In the Parcel form the
 * IV length comes first as an int, with -1 for a null IV, then the IV bytes, the padding int and
 * the feedback int. writeToParcel and readFromParcel must keep that same order. isValid checks
 * only the padding value, so the IV and the feedback length reach callers unchecked.
 */
package iie.dcs.securecore.blob;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.securecore.data.PaddingType;
import iie.dcs.utils.StringUtils;

/**
 * 分组密码参数(IV、填充类型、反馈位长度)
 */
public final class BlockCipherParam implements Parcelable {
    
    private static final String Spliter = ", ";
    private byte[]              mIV        = null;
    private int                 mPaddingType;
    private int                 mFeedBitLen;
    
    public BlockCipherParam() {
        this.mPaddingType = 0;
        this.mFeedBitLen = 0;
        this.mIV = null;
    }
    
    /**
     * Zeroes the two ints first, then overwrites all three fields from the parcel; CREATOR uses
     * this constructor.
     */
    public BlockCipherParam(final Parcel in) {
        this.mPaddingType = 0;
        this.mFeedBitLen = 0;
        readFromParcel(in);
    }
    
    public static boolean isValid(final BlockCipherParam bcp) {
        return null != bcp && bcp.isValid();
    }
    
    @Override
    public final int describeContents() {
        return 0;
    }
    
    /**
     * 获取feedBitLen
     *
     * @return int
     */
    public final int getFeedBitLen() {
        return this.mFeedBitLen;
    }
    
    /**
     * 获取IV
     *
     * @return byte[]
     */
    public final byte[] getIV() {
        return this.mIV;
    }
    
    /**
     * 获取padding类型
     *
     * @return PaddingType
     */
    public final PaddingType getPaddingType() {
        return PaddingType.get(this.mPaddingType);
    }
    
    /**
     * 获取Padding类型值
     *
     * @return int
     */
    public final int getPaddingTypeValue() {
        return this.mPaddingType;
    }
    
    /**
     * 判断BlockCipherParam数据是否有效
     *
     * @return boolean
     */
    public final boolean isValid() {
        // Only NoPadding and PKCS5Padding pass, so any other stored int, such as one read from a
        // parcel, makes the parameters invalid.
        return PaddingType.NoPadding.value() == this.mPaddingType
                || PaddingType.PKCS5Padding.value() == this.mPaddingType;
    }
    
    /**
     * 从Parcel对象解析参数
     *
     * @param parcel Parcel对象
     */
    public final void readFromParcel(Parcel parcel) {
        int sizeOfIV = parcel.readInt();
        // -1 is the marker writeToParcel writes for a null IV, which keeps null apart from an
        // empty IV of length 0.
        if (-1 == sizeOfIV) {
            this.mIV = null;
        } else {
            // The explicit length sizes the array before readByteArray fills it with the bytes
            // writeByteArray stored.
            this.mIV = newByteArray(parcel, sizeOfIV);
            parcel.readByteArray(this.mIV);
        }
        
        this.mPaddingType = parcel.readInt();
        this.mFeedBitLen = parcel.readInt();
    }

    private static byte[] newByteArray(final Parcel parcel, final int size) {
        // A negative length, or one larger than the bytes left in the parcel, is rejected before
        // allocation, so a damaged parcel fails with BadParcelableException instead of allocating
        // a huge array.
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }
    
    /**
     * 设置feedBitLen
     *
     * @param feedBitLen feedBitLen
     */
    @SuppressWarnings("unused")
    public final void setFeedBitLen(final int feedBitLen) {
        this.mFeedBitLen = feedBitLen;
    }
    
    /**
     * 设置IV数据
     *
     * @param iv byte[]对象。
     */
    public final void setIV(final byte[] iv) {
        // Keeps the caller's array itself, so later changes to that array show here.
        this.mIV = iv;
    }
    
    /**
     * 设置Padding类型
     *
     * @param peType PaddingType值
     */
    public final void setPaddingType(final PaddingType peType) {
        // Stores only the int value; a null argument throws NullPointerException.
        this.mPaddingType = peType.value();
    }
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("IV:");
        if (null == this.mIV) {
            sb.append("(null)");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mIV));
            sb.append("(" + this.mIV.length + ")" + ":");
        }
        sb.append(Spliter);
        
        sb.append("PaddingType:" + this.mPaddingType);
        sb.append(Spliter);
        
        sb.append("FeedBitLen:" + this.mFeedBitLen);
        sb.append(Spliter);
        
        return sb.toString();
    }
    
    /**
     * 将BlockCipherParam数据打包到Parcel对象
     *
     * @param out Parcel对象
     * @param flags int
     */
    public final void writeToParcel(Parcel out, int flags) {
        // The IV length is written first so the reader can size the array, followed by the padding
        // and feedback ints in the order readFromParcel expects.
        out.writeInt(null == this.mIV ? -1 : this.mIV.length);
        if (null != this.mIV) {
            out.writeByteArray(this.mIV);
        }
        
        out.writeInt(this.mPaddingType);
        
        out.writeInt(this.mFeedBitLen);
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BlockCipherParam createFromParcel(Parcel in) {
            return new BlockCipherParam(in);
        }
        
        public BlockCipherParam[] newArray(int size) {
            return new BlockCipherParam[size];
        }
    };
}
