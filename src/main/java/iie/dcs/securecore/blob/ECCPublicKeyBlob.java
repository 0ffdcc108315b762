/*
 * Holds an ECC public key as separate X and Y coordinate arrays, stored without the 0x04 prefix,
 * and converts it between a flat byte form and a Parcel form. readFromByteArray accepts 64 bytes
 * of X followed by Y, or the same bytes behind a leading 0x04, and toByteArray emits the prefixed
 * form. The Parcel form writes X and then Y, each as an int length (-1 for null) followed by its
 * bytes, and ECCKeyPairBlob embeds this same layout inline. isValid requires both coordinates to
 * be 32 bytes.
 */
package iie.dcs.securecore.blob;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

import java.util.Arrays;

/**
 * ECC公钥数据
 */
public final class ECCPublicKeyBlob implements Parcelable {
    
    private static final String Spliter   = ", ";
    /**
     * The leading byte that readFromByteArray requires on 65-byte input and that toByteArray
     * writes.
     */
    private static final byte   PUBKEY_PREFIX = 4;
    /**
     * 公钥X坐标，不带前缀0x04
     */
    private              byte[] mXCoordinate = null;
    /**
     * 公钥Y坐标，不带前缀0x04
     */
    private              byte[] mYCoordinate = null;
    
    public ECCPublicKeyBlob() {
        this.mXCoordinate = null;
        this.mYCoordinate = null;
    }
    
    public ECCPublicKeyBlob(final Parcel in) {
        readFromParcel(in);
    }
    
    @SuppressWarnings("unused")
    public static boolean isValid(final ECCPublicKeyBlob publicKey) {
        return null != publicKey && publicKey.isValid();
    }
    
    @Override
    public final int describeContents() {
        return 0;
    }
    
    /**
     * 获取X坐标
     *
     * @return byte[]对象
     */
    public final byte[] getXCoordinate() {
        return this.mXCoordinate;
    }
    
    /**
     * 获取Y坐标
     *
     * @return byte[]对象
     */
    public final byte[] getYCoordinate() {
        return this.mYCoordinate;
    }
    
    /**
     * 判断ECCPublicKeyBlob是否有效
     *
     * @return boolean
     */
    public final boolean isValid() {
        // Only the lengths are checked here, not the coordinate bytes.
        return null != this.mXCoordinate && null != this.mYCoordinate &&
                32 == this.mXCoordinate.length && 32 == this.mYCoordinate.length;
    }
    
    /**
     * 从字节数组读取数据。 该方法要求byteECCPublicKey的格式：PC || XCoordinate || YCoordinate。
     * 其中,PC常量为0x04;XCoordinate和YCoordinate字段各长32字节。函数内部不对每个字段的内容进行检查。
     *
     * @param byteECCPublicKey 长度为65字节的公钥或64字节的公钥
     * @return 成功/失败
     */
    public final boolean readFromByteArray(final byte[] byteECCPublicKey) {
        if (null == byteECCPublicKey) {
            return false;
        }
        int keyLen = 64;
        int prefixedKeyLen = 1 + keyLen;
        // Accepts exactly 64 bytes with any first byte, or exactly 65 bytes starting with 0x04.
        // Any other length, or 65 bytes with a different first byte, returns false without
        // changing the fields.
        if ((byteECCPublicKey.length != keyLen)
                && ((byteECCPublicKey.length != (prefixedKeyLen))
                || (byteECCPublicKey[0] != PUBKEY_PREFIX))) {
            return false;
        }
        // The odd length of the prefixed form makes xOffset skip the prefix. 64 bytes give xOffset
        // 0 and yOffset 32, while 65 bytes give xOffset 1 and yOffset 1 + 32 = 33; either way X
        // and Y are 32 bytes each.
        int xOffset = (byteECCPublicKey.length % 2);
        int yOffset = xOffset + byteECCPublicKey.length / 2;
        // copyOfRange returns new arrays, so later changes to the input do not reach the
        // coordinates.
        this.mXCoordinate = Arrays.copyOfRange(byteECCPublicKey, xOffset, yOffset);
        this.mYCoordinate = Arrays.copyOfRange(byteECCPublicKey, yOffset, byteECCPublicKey.length);
        return true;
    }
    
    /**
     * 从Parcel对象解析参数
     *
     * @param parcel Parcel对象
     */
    public final void readFromParcel(final Parcel parcel) {
        int length = parcel.readInt();
        // -1 marks a null coordinate, and any other length goes through the bounds check in
        // newByteArray.
        this.mXCoordinate = (-1 == length ? null : newByteArray(parcel, length));
        if (null != this.mXCoordinate) {
            parcel.readByteArray(this.mXCoordinate);
        }
        length = parcel.readInt();
        this.mYCoordinate = (-1 == length ? null : newByteArray(parcel, length));
        if (null != this.mYCoordinate) {
            parcel.readByteArray(this.mYCoordinate);
        }
    }

    private static byte[] newByteArray(final Parcel parcel, final int size) {
        // Negative lengths and lengths larger than the unread bytes throw BadParcelableException
        // before allocation.
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }
    
    /**
     * 设置X坐标
     *
     * @param xCoordinate byte[]对象
     */
    public final void setXCoordinate(final byte[] xCoordinate) {
        // Stores the caller's array with no copy and no length check.
        this.mXCoordinate = xCoordinate;
    }
    
    /**
     * 设置Y坐标
     *
     * @param yCoordinate byte[]对象
     */
    public final void setYCoordinate(final byte[] yCoordinate) {
        this.mYCoordinate = yCoordinate;
    }
    
    /**
     * 输出字节数组。格式：PC || XCoordinate || YCoordinate。
     * PC常量为0x04。
     *
     * @return 公钥字节数组
     */
    public final byte[] toByteArray() {
        // Returns null unless both coordinates are set; their lengths are not checked.
        if (null == this.mXCoordinate || null == this.mYCoordinate) {
            return null;
        }
        // Example: two 32-byte coordinates give 1 + 32 + 32 = 65 bytes, with the prefix at index
        // 0, X at 1 and Y at 33, which readFromByteArray accepts back.
        byte[] pb = new byte[1 + this.mXCoordinate.length + this.mYCoordinate.length];
        pb[0] = PUBKEY_PREFIX;
        System.arraycopy(this.mXCoordinate, 0, pb, 1, this.mXCoordinate.length);
        System.arraycopy(this.mYCoordinate, 0, pb, 1 + this.mXCoordinate.length, this.mYCoordinate.length);
        return pb;
    }
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("");
        
        sb.append("X:");
        if (null == this.mXCoordinate) {
            sb.append("(null)").append(" ");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mXCoordinate))
              .append("(")
              .append(this.mXCoordinate.length)
              .append(")")
              .append(" ");
        }
        sb.append(Spliter);
        
        sb.append("Y:");
        if (null == this.mYCoordinate) {
            sb.append("(null)").append(" ");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mYCoordinate))
              .append("(")
              .append(this.mYCoordinate.length).append(")")
              .append(" ");
        }
        sb.append(Spliter);
        
        return sb.toString();
    }
    
    /**
     * 将ECCPublicKeyBlob数据打包到parcel
     *
     * @param parcel Parcel对象
     * @param flags  int
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        // The order X then Y must match readFromParcel, and ECCKeyPairBlob relies on this same
        // layout inside its own parcel.
        parcel.writeInt(null == this.mXCoordinate ? -1 : this.mXCoordinate.length);
        if (null != this.mXCoordinate) {
            parcel.writeByteArray(this.mXCoordinate);
        }
        
        parcel.writeInt(null == this.mYCoordinate ? -1 : this.mYCoordinate.length);
        if (null != this.mYCoordinate) {
            parcel.writeByteArray(this.mYCoordinate);
        }
    }

    public static final Creator CREATOR = new Creator() {
        public ECCPublicKeyBlob createFromParcel(Parcel in) {
            return new ECCPublicKeyBlob(in);
        }
        
        public ECCPublicKeyBlob[] newArray(int size) {
            return new ECCPublicKeyBlob[size];
        }
    };
}
