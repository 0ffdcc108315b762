/*
 * Pairs an ECC public key object with a raw private key byte array and carries both as a
 * Parcelable. In the parcel form, ECCPublicKeyBlob.writeToParcel first writes the public key's own
 * fields inline. An int private key length follows, with -1 for null, and then the key bytes;
 * readFromParcel reads them back in that order. isValid requires a valid public key and a 32-byte
 * private key.
 */
package iie.dcs.securecore.blob;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

/**
 * ECC密钥对数据
 */
public final class ECCKeyPairBlob implements Parcelable {
    
    private static final String Spliter = ", ";
    /**
     * ECC公钥
     */
    private ECCPublicKeyBlob mPublicKey = null;
    /**
     * ECC私钥
     */
    private byte[]           mPrivateKey = null;
    
    public ECCKeyPairBlob() {
        // Starts with an empty public key object rather than null, so writeToParcel can be called
        // on a fresh instance.
        this.mPublicKey = new ECCPublicKeyBlob();
        this.mPrivateKey = null;
    }
    
    public ECCKeyPairBlob(final Parcel in) {
        readFromParcel(in);
    }
    
    @SuppressWarnings("unused")
    public static boolean isValid(final ECCKeyPairBlob keyPair) {
        return null != keyPair && keyPair.isValid();
    }
    
    @Override
    public final int describeContents() {
        return 0;
    }
    
    /**
     * 获取Private Key
     *
     * @return byte[]对象
     */
    public final byte[] getPrivateKey() {
        return this.mPrivateKey;
    }
    
    /**
     * 获取PublicKey对象
     *
     * @return ECCPublicKeyBlob对象
     */
    public final ECCPublicKeyBlob getPublicKey() {
        return this.mPublicKey;
    }
    
    /**
     * 判断ECCKeyPairBlob是否有效
     *
     * @return boolean
     */
    public final boolean isValid() {
        // The static ECCPublicKeyBlob.isValid also covers a null public key, returning false
        // instead of throwing.
        return ECCPublicKeyBlob.isValid(this.mPublicKey) && null != this.mPrivateKey
                && 32 == this.mPrivateKey.length;
    }
    
    /**
     * 从Parcel对象解析参数
     *
     * @param parcel Parcel对象
     */
    public final void readFromParcel(final Parcel parcel) {
        // A fresh public key object is created on each read, so reading never writes into an
        // instance a caller got earlier through getPublicKey.
        this.mPublicKey = new ECCPublicKeyBlob();
        this.mPublicKey.readFromParcel(parcel);
        
        // The private key length follows the public key fields, and -1 means there is no private
        // key.
        int length = parcel.readInt();
        if (-1 == length) {
            this.mPrivateKey = null;
        } else {
            this.mPrivateKey = newByteArray(parcel, length);
            parcel.readByteArray(this.mPrivateKey);
        }
    }

    private static byte[] newByteArray(final Parcel parcel, final int size) {
        // Lengths below zero or past the unread bytes throw BadParcelableException before the
        // array is allocated.
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }
    
    /**
     * 设置Private Key值
     *
     * @param privateKey byte[]对象
     */
    public final void setPrivateKey(final byte[] privateKey) {
        this.mPrivateKey = privateKey;
    }
    
    /**
     * 设置ECC公钥数据
     *
     * @param publicKey 公钥
     */
    public final void setPublicKey(final ECCPublicKeyBlob publicKey) {
        // Stores the given object itself, not a copy; writeToParcel requires it to be non-null.
        this.mPublicKey = publicKey;
    }
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("");
        
        sb.append("PubKey:");
        if (null == this.mPublicKey) {
            sb.append("(null)").append(" ");
        } else {
            sb.append(this.mPublicKey.toString());
        }
        sb.append(Spliter);
        
        sb.append("PriKey:");
        if (null == this.mPrivateKey) {
            sb.append("(null)").append(" ");
        } else {
            sb
                    .append(StringUtils.bytesToHexString(this.mPrivateKey))
                    .append("(").append(this.mPrivateKey.length)
                    .append(")")
                    .append(" ");
        }
        sb.append(Spliter);
        
        return sb.toString();
    }
    
    /**
     * 将ECCKeyPairBlob对象写到parcel
     *
     * @param parcel parcel对象
     * @param flags  int
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        // The public key goes first, written inline with no class marker, to match the direct
        // readFromParcel call on the reading side.
        this.mPublicKey.writeToParcel(parcel, flags);
        parcel.writeInt(null == this.mPrivateKey ? -1 : this.mPrivateKey.length);
        if (null != this.mPrivateKey) {
            parcel.writeByteArray(this.mPrivateKey);
        }
    }
    
    public static final Creator CREATOR = new Creator() {
        @Override
        public ECCKeyPairBlob createFromParcel(Parcel in) {
            return new ECCKeyPairBlob(in);
        }
        
        @Override
        public ECCKeyPairBlob[] newArray(int size) {
            return new ECCKeyPairBlob[size];
        }
    };
}
