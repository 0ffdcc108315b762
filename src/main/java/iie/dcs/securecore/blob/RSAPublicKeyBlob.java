/*
 * Carries an RSA public key as an algorithm ID plus modulus and public exponent byte arrays, and
 * moves it through an Android Parcel. writeToParcel emits the ID, then a length and the bytes for
 * each array, using -1 for a null array, and readFromParcel reads the same sequence back.
 */
package iie.dcs.securecore.blob;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

public final class RSAPublicKeyBlob implements Parcelable
{
    /**
     * Follows every field in toString, including the last.
     */
    private static final String Spliter = ", ";

    /**
     * RSA 密钥对应的算法标识
     */
    private int mAlgID = 0;

    /**
     * 公钥模数n
     */
    private byte[] mModulus = null;

    /**
     * 公钥指数e
     */
    private byte[] mPublicExponent = null;


    /**
     * All fields start empty; writeToParcel handles the null arrays by writing -1 lengths.
     */
    public RSAPublicKeyBlob()
    {
        this.mAlgID = 0;
        this.mModulus = null;
        this.mPublicExponent = null;
    }

    public RSAPublicKeyBlob(Parcel p)
    {
        readFromParcel(p);
    }

    public static boolean isValid(RSAPublicKeyBlob blob)
    {
        return (blob != null) && blob.isValid();
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    /**
     * 从 Parcel 创建 RSAPublicKeyBlob 实例
     */
    public static final Parcelable.Creator CREATOR = new RSAPublicKeyBlobCreator();

    public final int getAlgID()
    {
        return this.mAlgID;
    }

    public final byte[] getModulus()
    {
        return this.mModulus;
    }

    public final byte[] getPublicExponent() {
        return this.mPublicExponent;
    }

    public final boolean isValid()
    {
        return true;
    }

    /**
     * A length of -1 sets the field to null.
     */
    public final void readFromParcel(Parcel p)
    {
        int len = 0;

        this.mAlgID = p.readInt();

        // 长度为 -1 表示 null
        len = p.readInt();
        if(-1 == len) {
            this.mModulus = null;
        } else {
            // A length other than -1 must pass the bounds check in newByteArray, and readByteArray
            // then requires Parcel's own stored length to equal it.
            this.mModulus = newByteArray(p, len);
            p.readByteArray(this.mModulus);
        }

        // The exponent prefix follows the modulus bytes, so both arrays must be consumed in this
        // order.
        len = p.readInt();
        if(-1 == len) {
            this.mPublicExponent = null;
        } else {
            this.mPublicExponent = newByteArray(p, len);
            p.readByteArray(this.mPublicExponent);
        }
    }

    /**
     * Rejects negative sizes and sizes beyond Parcel.dataAvail with BadParcelableException before
     * allocating; -1 never reaches here because callers test it first.
     */
    private static byte[] newByteArray(final Parcel parcel, final int size) {
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }

    public final void setAlgID(int id)
    {
        this.mAlgID = id;
    }

    /**
     * Stores the given reference; the array is not copied.
     */
    public final void setModulus(byte[] modulus)
    {
        this.mModulus = modulus;
    }

    public final void setPublicExponent(byte[] exponent) {
        this.mPublicExponent = exponent;
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder("");
        // For a 3-byte exponent the text reads its hex string then (3); each null array prints
        // (null).
        sb.append("AlgID: " + this.mAlgID).append(Spliter);

        sb.append("Modulus: ");
        if(this.mModulus == null) {
            sb.append("(null)");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mModulus)).append("(").append(this.mModulus.length + ")");
        }
        sb.append(Spliter);

        sb.append("PublicExponent: ");
        if(this.mPublicExponent == null) {
            sb.append("(null)");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mPublicExponent)).append("(").append(this.mPublicExponent.length + ")");
        }
        sb.append(Spliter);

        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel p, int f)
    {
        // Example: a 256-byte modulus and a 3-byte exponent yield the ID, 256, the modulus bytes,
        // 3, then the exponent bytes.
        p.writeInt(this.mAlgID);

        // 长度为 -1 表示 null
        p.writeInt((null == this.mModulus) ? -1 : this.mModulus.length);
        if(null != this.mModulus) {
            p.writeByteArray(this.mModulus);
        }

        p.writeInt((null == this.mPublicExponent) ? -1 : this.mPublicExponent.length);
        if(null != this.mPublicExponent) {
            p.writeByteArray(this.mPublicExponent);
        }
    }
}
