/*
 * Holds an ECC ciphertext split into four byte fields (an X coordinate, a Y coordinate, a hash and
 * the encrypted data) and converts it between two serialized forms. readFromByteArray and
 * toByteArray use a flat layout: a 0x04 byte followed by X, Y, hash and cipher. readFromParcel and
 * writeToParcel use a Parcel layout that keeps the same field order, with each field written as an
 * int length (-1 for null) followed by its bytes. isValid requires 32-byte X, Y and hash and a
 * non-empty cipher; the flat reader does not enforce the non-empty cipher.
 */
package iie.dcs.securecore.blob;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

/**
 * ECC密文数据
 */
public final class ECCCipherBlob implements Parcelable {
    private static final String Spliter = ", ";
    private byte[] mXCoordinate = null;
    private byte[] mYCoordinate = null;
    private byte[] mHASH = null;
    private byte[] mCipher = null;

    public ECCCipherBlob() {
        mXCoordinate = null;
        mYCoordinate = null;
        mHASH = null;
        mCipher = null;
    }

    /**
     * Delegates to readFromParcel, which sets all four fields.
     */
    public ECCCipherBlob(final Parcel in) {
        readFromParcel(in);
    }

    public static boolean isValid(final ECCCipherBlob ecc) {
        return (null != ecc) && ecc.isValid();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Gets encrypt data.
     *
     * @return the cipher
     */
    public final byte[] getCipher() {
        return mCipher;
    }

    /**
     * 获取Hash值
     *
     * @return byte[]对象
     */
    public final byte[] getHASH() {
        return mHASH;
    }

    /**
     * 获取公钥X坐标
     *
     * @return byte[]对象
     */
    public final byte[] getXCoordinate() {
        return mXCoordinate;
    }

    /**
     * 获取公钥Y坐标
     *
     * @return byte[]对象
     */
    public final byte[] getYCoordinate() {
        return mYCoordinate;
    }

    /**
     * 判断ECCCipherBlob数据是否有效
     *
     * @return boolean
     */
    public final boolean isValid() {
        // Example: a 113-byte flat input parsed by readFromByteArray gives fields of 32, 32, 32
        // and 16 bytes and passes; a 97-byte input gives an empty cipher and fails here.
        return (null != mXCoordinate) && (null != mYCoordinate) && (null != mHASH) && (null != mCipher) &&
                (32 == mXCoordinate.length) && (32 == mYCoordinate.length) && (32 == mHASH.length) &&
                (0 < mCipher.length);
    }

    /**
     * 从字节数组读取数据。 该方法要求byteCipher的格式：PC || XCoordinate || YCoordinate || HASH || Cipher。
     * 其中,PC常量为0x04;XCoordinate和YCoordinate字段各长32字节;HASH字段长32字节。函数内部不对每个字段的内容进行检查。
     *
     * @param byteCipher 字节数组
     * @return the boolean
     */
    public final boolean readFromByteArray(final byte[] byteCipher) {
        int pc = 0x04;
        int xCoordinateLen = 32;
        int yCoordinateLen = 32;
        int hashLen = 32;
        int pcLen = 1;
        // 1 + 32 + 32 + 32 = 97, the offset where the cipher bytes begin and also the smallest
        // accepted input length.
        int cipherOffset = pcLen + xCoordinateLen + yCoordinateLen + hashLen;
        // A null array, one shorter than 97 bytes, or one whose first byte is not 0x04 returns
        // false and leaves the existing fields untouched.
        if ((byteCipher == null) || (byteCipher.length < cipherOffset) || (byteCipher[0] != pc)) {
            return false;
        }
        mXCoordinate = new byte[32];
        mYCoordinate = new byte[32];
        mHASH = new byte[32];
        // Everything after the first 97 bytes is the cipher, so a 97-byte input yields a
        // zero-length cipher.
        mCipher = new byte[byteCipher.length - 1 - xCoordinateLen - yCoordinateLen - hashLen];
        System.arraycopy(byteCipher, pcLen, mXCoordinate, 0, xCoordinateLen);
        System.arraycopy(byteCipher, pcLen + xCoordinateLen, mYCoordinate, 0, yCoordinateLen);
        System.arraycopy(byteCipher, pcLen + xCoordinateLen + yCoordinateLen, mHASH, 0, hashLen);
        System.arraycopy(byteCipher, cipherOffset, mCipher, 0, mCipher.length);
        return true;
    }

    /**
     * 从Parcel对象解析参数
     *
     * @param parcel Parcel对象
     */
    public final void readFromParcel(final Parcel parcel) {
        // Reads the fields in the order writeToParcel writes them (X, Y, hash, cipher), with a
        // length of -1 standing for a null field.
        int length = parcel.readInt();
        if (-1 == length) {
            this.mXCoordinate = null;
        } else {
            this.mXCoordinate = newByteArray(parcel, length);
            parcel.readByteArray(this.mXCoordinate);
        }
        length = parcel.readInt();
        if (-1 == length) {
            this.mYCoordinate = null;
        } else {
            this.mYCoordinate = newByteArray(parcel, length);
            parcel.readByteArray(this.mYCoordinate);
        }
        length = parcel.readInt();
        if (-1 == length) {
            this.mHASH = null;
        } else {
            this.mHASH = newByteArray(parcel, length);
            parcel.readByteArray(this.mHASH);
        }
        length = parcel.readInt();
        if (-1 == length) {
            this.mCipher = null;
        } else {
            this.mCipher = newByteArray(parcel, length);
            parcel.readByteArray(this.mCipher);
        }
    }

    private static byte[] newByteArray(final Parcel parcel, final int size) {
        // Rejects negative lengths and lengths beyond the bytes still unread, throwing
        // BadParcelableException before any allocation.
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }

    /**
     * Sets encrypt data
     *
     * @param cipher Data.
     */
    public final void setCipher(final byte[] cipher) {
        // Like the other setters, this keeps the caller's array without copying and without
        // checking its length; isValid can be called afterwards.
        this.mCipher = cipher;
    }

    /**
     * 设置ECCCipherBlob的Hash值
     *
     * @param hash byte[]对象
     */
    public final void setHASH(final byte[] hash) {
        this.mHASH = hash;
    }

    /**
     * 设置ECCCipherBlob的公钥X坐标
     *
     * @param xCoordinate byte[]对象
     */
    public final void setXCoordinate(final byte[] xCoordinate) {
        this.mXCoordinate = xCoordinate;
    }

    /**
     * 设置ECCCipherBlob的公钥Y坐标
     *
     * @param yCoordinate byte[]对象
     */
    public final void setYCoordinate(final byte[] yCoordinate) {
        this.mYCoordinate = yCoordinate;
    }

    /**
     * 输出字节数组。格式：PC || XCoordinate || YCoordinate || HASH || Cipher
     * PC常量为0x04。
     *
     * @return byte[]对象
     */
    public final byte[] toByteArray() {
        // Returns null if any field is null. Lengths are not checked, so the output matches the
        // 97-byte header that readFromByteArray assumes only when X, Y and hash are 32 bytes each.
        if (null == mXCoordinate || null == mYCoordinate || null == mHASH || null == mCipher) {
            return null;
        }
        // Example: with a 32-byte X, Y and hash and a 16-byte cipher, this allocates 1 + 32 + 32 +
        // 32 + 16 = 113 bytes, and the cipher starts at offset 97.
        byte[] pb = new byte[1 + mXCoordinate.length + mYCoordinate.length + mHASH.length + mCipher.length];
        pb[0] = 0x04;
        System.arraycopy(mXCoordinate, 0, pb, 1, mXCoordinate.length);
        System.arraycopy(mYCoordinate, 0, pb, 1 + mXCoordinate
                .length, mYCoordinate.length);
        System.arraycopy(mHASH, 0, pb, 1 + mXCoordinate.length + mYCoordinate.length, mHASH.length);
        System.arraycopy(mCipher, 0, pb, 1 + mXCoordinate.length + mYCoordinate.length + mHASH.length, mCipher.length);
        return pb;
    }

    @Override
    public final String toString() {
        // Each field is shown as hex followed by its length in parentheses, or as (null), and
        // every field is followed by the separator.
        StringBuilder sb = new StringBuilder("");
        sb.append("X:");
        if (null == this.mXCoordinate) {
            sb.append("(null)").append(" ");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mXCoordinate)).append("(").append(this.mXCoordinate.length)
                    .append(")").append(" ");
        }
        sb.append(Spliter);

        sb.append("Y:");
        if (null == this.mYCoordinate) {
            sb.append("(null)").append(" ");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mYCoordinate)).append("(").append(this.mYCoordinate.length)
                    .append(")").append(" ");
        }
        sb.append(Spliter);

        sb.append("HASH:");
        if (null == this.mHASH) {
            sb.append("(null)");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mHASH)).append("(").append(this.mHASH.length).append(")")
                    .append(" ");
        }
        sb.append(Spliter);

        sb.append("Cipher:");
        if (null == this.mCipher) {
            sb.append("(null)");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mCipher)).append("(").append(this.mCipher.length).append(")")
                    .append(" ");
        }
        sb.append(Spliter);

        return sb.toString();
    }

    /**
     * 将ECCCipherBlob数据打包到Parcel对象
     *
     * @param parcel Parcel对象
     * @param flags  int
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each field is written as an int length (-1 for null) followed by its bytes; the order X,
        // Y, hash, cipher must stay in step with readFromParcel.
        parcel.writeInt(null == this.mXCoordinate ? -1 : this.mXCoordinate.length);
        if (null != this.mXCoordinate) {
            parcel.writeByteArray(this.mXCoordinate);
        }

        parcel.writeInt(null == this.mYCoordinate ? -1 : this.mYCoordinate.length);
        if (null != this.mYCoordinate) {
            parcel.writeByteArray(this.mYCoordinate);
        }

        parcel.writeInt(null == this.mHASH ? -1 : this.mHASH.length);
        if (null != this.mHASH) {
            parcel.writeByteArray(this.mHASH);
        }

        parcel.writeInt(null == this.mCipher ? -1 : this.mCipher.length);
        if (null != this.mCipher) {
            parcel.writeByteArray(this.mCipher);
        }
    }

    /**
     * Lets the platform rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public ECCCipherBlob createFromParcel(Parcel in) {
            return new ECCCipherBlob(in);
        }

        public ECCCipherBlob[] newArray(int size) {
            return new ECCCipherBlob[size];
        }
    };
}
