/*
 * Holds a key pair exported in envelope form: version, symmetric algorithm ID, encrypted private
 * key bytes, a public key blob and an ECC cipher blob. writeToParcel and readFromParcel share one
 * field order, with a -1 length standing for a null key and each nested blob serializing itself in
 * between.
 */
package iie.dcs.securecore.blob;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import iie.dcs.securecore.data.Algorithm;
import iie.dcs.utils.StringUtils;

/**
 * 信封形式导出的密钥信息
 */
public final class EnvelopedKeyBlob implements Parcelable {
    /**
     * Appended after every field in toString, the last one included, so the text always ends with
     * this separator.
     */
    private static final String Spliter = ", ";
    /**
     * Starting value of mVersion and also the only version isValid accepts.
     */
    private static final int DEFAULT_VERSION = 1; //默认的版本

    /**
     * 版本号，默认为1
     */
    private int mVersion = DEFAULT_VERSION;

    /**
     * 对称加密算法ID（SGD_SM4_CBC或SGD_SM4_ECB）
     */
    private int mSymmAlgID = 0;

    /**
     * 加密后的私钥数据
     */
    private byte[] mEncryptedPriKey = null;

    /**
     * 导出公钥
     */
    private ECCPublicKeyBlob mPubKey = null;

    /**
     * ECC加密数据
     */
    private ECCCipherBlob mECCCipherBlob = null;

    /**
     * Leaves the private key null, which writeToParcel encodes as length -1, and creates empty
     * nested blobs because writeToParcel dereferences both of them.
     */
    public EnvelopedKeyBlob() {
        this.mEncryptedPriKey = null;
        this.mPubKey = new ECCPublicKeyBlob();
        this.mECCCipherBlob = new ECCCipherBlob();
    }

    public EnvelopedKeyBlob(Parcel p) {
        readFromParcel(p);
    }

    public static boolean isValid(EnvelopedKeyBlob blob) {
        return (blob != null) && blob.isValid();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * 从 Parcel 创建 EnvelopedKeyBlob 实例
     */
    public static final Parcelable.Creator CREATOR = new EnvelopedKeyBlobCreator();

    public final ECCCipherBlob getECCCipherBlob() {
        return this.mECCCipherBlob;
    }

    public final byte[] getEncryptedPriKey() {
        if (this.mEncryptedPriKey == null) {
            return null;
        }

        return this.mEncryptedPriKey;
    }

    public final ECCPublicKeyBlob getPubKey() {
        return this.mPubKey;
    }

    public final Algorithm getSymmAlg() {
        return Algorithm.get(this.mSymmAlgID);
    }

    public final int getSymmAlgID() {
        return this.mSymmAlgID;
    }

    public final int getVersion() {
        return this.mVersion;
    }

    /**
     * Every condition must hold; for example version 1 with SGD_SM4_CBC and valid nested blobs
     * still fails while the encrypted private key is null.
     */
    public final boolean isValid() {
        return  (DEFAULT_VERSION == mVersion) &&
                ((Algorithm.SGD_SM4_ECB.value() == mSymmAlgID) ||
                (Algorithm.SGD_SM4_CBC.value() == mSymmAlgID)) &&
                (mEncryptedPriKey != null) &&
                ECCPublicKeyBlob.isValid(mPubKey) &&
                ECCCipherBlob.isValid(mECCCipherBlob);

    }

    public final void readFromParcel(Parcel p) {
        int len = 0;

        this.mVersion = p.readInt();
        this.mSymmAlgID = p.readInt();

        // Explicit length prefix written by writeToParcel; Parcel.readByteArray below then reads
        // Parcel's own stored length and throws unless it equals the preallocated array size.
        len = p.readInt();

        // 长度为 -1 表示 null
        if(-1 == len) {
            this.mEncryptedPriKey = null;
        } else {
            this.mEncryptedPriKey = newByteArray(p, len);
            p.readByteArray(this.mEncryptedPriKey);
        }

        // Fresh nested blobs are built on every read, each parsing its own part of the stream
        // right after the key bytes.
        this.mPubKey = new ECCPublicKeyBlob();
        this.mPubKey.readFromParcel(p);

        this.mECCCipherBlob = new ECCCipherBlob();
        this.mECCCipherBlob.readFromParcel(p);
    }

    /**
     * Sizes below zero or above the bytes remaining in the Parcel throw BadParcelableException;
     * for example a prefix of 64 with 40 bytes left fails, while 32 with 40 left returns a 32-byte
     * array.
     */
    private static byte[] newByteArray(final Parcel parcel, final int size) {
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }

    public final void setECCCipherBlob(ECCCipherBlob cipher) {
        this.mECCCipherBlob = cipher;
    }

    public final void setEncryptedPriKey(byte[] key) {
        this.mEncryptedPriKey = key;
    }

    public final void setPubKey(ECCPublicKeyBlob pubKey) {
        this.mPubKey = pubKey;
    }

    public final void setSymmAlg(@NonNull Algorithm algorithm) {
        this.mSymmAlgID = algorithm.value();
    }

    /**
     * Accepts any integer; isValid later rejects IDs other than SM4 ECB and CBC.
     */
    public final void setSymmAlgID(int id) {
        this.mSymmAlgID = id;
    }

    public final void setVersion(int version) {
        this.mVersion = version;
    }

    @Override
    public final String toString() {
        // A 3-byte key appears as its hex string followed by (3); null fields print as (null).
        StringBuilder sb = new StringBuilder("");

        sb.append("Version: " + mVersion).append(Spliter);
        sb.append("SymmAlgID: " + mSymmAlgID).append(Spliter);

        sb.append("EncryptedPriKey: ");
        if(this.mEncryptedPriKey == null) {
            sb.append("(null)");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mEncryptedPriKey) + "(" + this.mEncryptedPriKey.length + ")");
        }
        sb.append(Spliter);

        sb.append("PubKey:");
        if(this.mPubKey == null) {
            sb.append("(null)");
        } else {
            sb.append("(" + this.mPubKey.toString() + ")");
        }
        sb.append(Spliter);

        sb.append("Cipher:");
        if(this.mECCCipherBlob == null) {
            sb.append("(null)");
        } else {
            sb.append("(" + this.mECCCipherBlob.toString() + ")");
        }
        sb.append(Spliter);

        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel p, int f) {
        p.writeInt(this.mVersion);
        p.writeInt(this.mSymmAlgID);
        // 长度为 -1 表示 null
        p.writeInt((null == this.mEncryptedPriKey) ? -1 : this.mEncryptedPriKey.length);

        if(null != this.mEncryptedPriKey) {
            p.writeByteArray(this.mEncryptedPriKey);
        }

        // Both nested blobs must be non-null here, since they are dereferenced without a check.
        this.mPubKey.writeToParcel(p, f);
        this.mECCCipherBlob.writeToParcel(p, f);
    }
}
