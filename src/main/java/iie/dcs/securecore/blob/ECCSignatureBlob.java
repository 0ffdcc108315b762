package iie.dcs.securecore.blob;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

import java.util.Arrays;

/**
 * The type Ecc signature blob.
 */
public final class ECCSignatureBlob implements Parcelable {
    /**
     * Separator placed after every field in toString, including the last one.
     */
    private static final String Spliter = ", ";
    private              byte[] mR      = null;
    private              byte[] mS      = null;


    /**
     * Instantiates a new Ecc signature blob.
     */
    public ECCSignatureBlob() {
        this.mR = null;
        this.mS = null;
    }

    public ECCSignatureBlob(final Parcel in) {
        readFromParcel(in);
    }

    /**
     * Is valid boolean.
     *
     * @param eccSig the ecc sig
     * @return the boolean
     */
    public static boolean isValid(final ECCSignatureBlob eccSig) {
        return null != eccSig && eccSig.isValid();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Gets r.
     *
     * @return the r
     */
    public final byte[] getR() {
        return this.mR;
    }

    /**
     * Gets s.
     *
     * @return the s
     */
    public final byte[] getS() {
        return this.mS;
    }

    /**
     * Is valid boolean.
     *
     * @return the boolean
     */
    public final boolean isValid() {
        // Valid only when R and S are each exactly 32 bytes.
        return null != this.mR && null != this.mS &&
                32 == this.mR.length &&
                32 == this.mS.length;
    }

    /**
     * Read from byte array boolean.
     *
     * @param signature the signature
     * @return the boolean
     */
    public final boolean readFromByteArray(final byte[] signature) {
        // Odd-length input is rejected because it cannot be split evenly into R and S.
        if (signature == null || signature.length % 2 != 0) {
            return false;
        }
        int rOffset = 0;
        // The input is split in half. For 64 bytes, R is bytes 0–31 and S is bytes 32–63. An empty
        // array passes this check and gives two empty parts, which isValid rejects.
        int sOffset = rOffset + signature.length / 2;
        this.mR = Arrays.copyOfRange(signature, rOffset, sOffset);
        this.mS = Arrays.copyOfRange(signature, sOffset, signature.length);
        return true;
    }

    /**
     * Read parcel.
     *
     * @param in the in
     */
    public final void readFromParcel(final Parcel in) {
        // R then S, each prefixed by its length, where -1 marks null. The order must match
        // writeToParcel.
        int length = in.readInt();
        if (-1 == length) {
            this.mR = null;
        } else {
            this.mR = newByteArray(in, length);
            in.readByteArray(this.mR);
        }

        length = in.readInt();
        if (-1 == length) {
            this.mS = null;
        } else {
            this.mS = newByteArray(in, length);
            in.readByteArray(this.mS);
        }
    }

    /**
     * Rejects negative sizes other than -1 and sizes larger than the remaining parcel data, before
     * allocating.
     */
    private static byte[] newByteArray(final Parcel parcel, final int size) {
        if (size < 0 || size > parcel.dataAvail()) {
            throw new BadParcelableException("bad array lengths");
        }
        return new byte[size];
    }

    /**
     * Sets r.
     *
     * @param r the r
     */
    public final void setR(final byte[] r) {
        this.mR = r;
    }

    /**
     * Sets s.
     *
     * @param s the s
     */
    public final void setS(final byte[] s) {
        this.mS = s;
    }

    /**
     * To byte array byte [ ].
     *
     * @return the byte [ ]
     */
    public final byte[] toByteArray() {
        // Returns null if either half is missing.
        if (null == this.mR || null == this.mS) {
            return null;
        }
        // Plain concatenation of R and S with no prefix byte. Two 32-byte values give 64 bytes,
        // which readFromByteArray splits back apart.
        byte[] pbData = new byte[this.mR.length + this.mS.length];
        System.arraycopy(this.mR, 0, pbData, 0, this.mR.length);
        System.arraycopy(this.mS, 0, pbData, this.mR.length, this.mS.length);
        return pbData;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("");

        sb.append("R:");
        if (null == this.mR) {
            sb.append("(null)").append(" ");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mR)).append("(").append(this.mR.length)
                    .append(")").append(" ");
        }
        sb.append(Spliter);

        sb.append("S:");
        if (null == this.mS) {
            sb.append("(null)").append(", ");
        } else {
            sb.append(StringUtils.bytesToHexString(this.mS)).append("(")
                    .append(this.mS.length)
                    .append(")").append(" ");
        }
        sb.append(Spliter);

        return sb.toString();
    }

    /**
     * Write parcel.
     *
     * @param dest  the dest
     * @param flags the flags
     */
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes -1 for a null value so readFromParcel can restore null.
        dest.writeInt(null == this.mR ? -1 : this.mR.length);
        if (null != this.mR) {
            dest.writeByteArray(this.mR);
        }
        dest.writeInt(null == this.mS ? -1 : this.mS.length);
        if (null != this.mS) {
            dest.writeByteArray(this.mS);
        }
    }

    /**
     * The constant CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
        /**
         * Create from parcel ecc signature blob.
         *
         * @param in the in
         * @return the ecc signature blob
         */
        public ECCSignatureBlob createFromParcel(Parcel in) {
            return new ECCSignatureBlob(in);
        }

        /**
         * New array ecc signature blob [ ].
         *
         * @param size the size
         * @return the ecc signature blob [ ]
         */
        public ECCSignatureBlob[] newArray(int size) {
            return new ECCSignatureBlob[size];
        }
    };
}
