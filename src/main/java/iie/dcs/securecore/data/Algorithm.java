/*
 * Maps numeric cryptographic algorithm identifiers to enum constants and back, and collects fixed
 * byte sizes used for SM2, SM3 and SM4 data. value() gives a constant's number, and get() turns a
 * number back into a constant. The int *_ID constants repeat the enum numbers because switch case
 * labels must be compile-time constants.
 */
package iie.dcs.securecore.data;

public enum Algorithm
{
    // 未定义算法
    Unknown(0),

    // 加密算法
    SGD_SM4(0x0400),
    SGD_SM4_ECB(0x0401),
    SGD_SM4_CBC(0x0402),
    SGD_SM4_CFB(0x0404),
    SGD_SM4_OFB(0x0408),
    SGD_SM4_MAC(0x0410),

    // 非对称算法
    SGD_SM2(0x020100),

    // 签名算法
    SGD_SM2_1(0x020200),
    SGD_SM2_2(0x020400),
    SGD_SM2_3(0x020800),

    // 密码杂凑算法
    SGD_SM3(0x0001),

    // 组密码杂凑算法（SM3+SM2）
    SGD_SM3_SM3(0x020201),
    ;

    public static final byte ECC_COORDINATE_PREFIX = 0x04;
    public static final int MAX_IV_LENGTH = 16;
    public static final int MIN_SM2_CIPHER_BLOB_LENGTH = 97;
    public static final int SGD_SM2_1_ID = 0x020200;
    public static final int SGD_SM2_2_ID = 0x020400;
    public static final int SGD_SM2_3_ID = 0x020800;
    public static final int SGD_SM2_ID = 0x020100;
    public static final int SGD_SM3_ID = 0x0001;
    public static final int SGD_SM4_CBC_ID = 0x0402;
    public static final int SGD_SM4_CFB_ID = 0x0404;
    public static final int SGD_SM4_ECB_ID = 0x0401;
    public static final int SGD_SM4_ID = 0x0400;
    public static final int SGD_SM4_MAC_ID = 0x0410;
    public static final int SGD_SM4_OFB_ID = 0x0408;
    public static final int SM2_ENCRYPTED_SM4_KEY_LENGTH = 113;
    public static final int SM2_PRI_KEY_LENGTH = 32;
    public static final int SM2_PUB_KEY_LENGTH = 64;
    public static final int SM2_PUB_KEY_LENGTH_HALF = 32;
    public static final int SM2_PUB_KEY_LENGTH_WITH_PREFIX = 65;
    public static final int SM2_SIGN_RESULT_LENGTH = 64;
    public static final int SM2_SIGN_RESULT_LENGTH_HALF = 32;
    public static final int SM3_HASH_LENGTH = 32;
    public static final int SM4_BLOCK_LENGTH = 16;
    public static final int SM4_KEY_LENGTH = 16;

    private int mValue = 0;

    Algorithm(int value) {
        mValue = value;
    }

    /**
     * Matches only the numbers that have an *_ID constant. Any other number, including 0 and
     * 0x020201, yields Unknown.
     */
    public static Algorithm get(int type) {
        switch (type) {
            case SGD_SM4_ID: {
                return SGD_SM4;
            }
            case SGD_SM4_ECB_ID: {
                return SGD_SM4_ECB;
            }
            case SGD_SM4_CBC_ID: {
                return SGD_SM4_CBC;
            }
            case SGD_SM4_CFB_ID: {
                return SGD_SM4_CFB;
            }
            case SGD_SM4_OFB_ID: {
                return SGD_SM4_OFB;
            }
            case SGD_SM4_MAC_ID: {
                return SGD_SM4_MAC;
            }
            case SGD_SM2_ID: {
                return SGD_SM2;
            }
            case SGD_SM2_1_ID: {
                return SGD_SM2_1;
            }
            case SGD_SM2_2_ID: {
                return SGD_SM2_2;
            }
            case SGD_SM2_3_ID: {
                return SGD_SM2_3;
            }
            case SGD_SM3_ID: {
                return SGD_SM3;
            }
            default:
                return Unknown;
        }
    }

    @Override
    public final String toString() {
        // Prints lowercase hex without zero padding. For example, SGD_SM4_CBC gives "0x402" and
        // Unknown gives "0x0".
        return "0x" + Integer.toHexString(mValue);
    }

    public final int value() {
        return mValue;
    }
}
