/*
 * Numbers the padding modes and implements PKCS5-style padding over 16-byte SM4 blocks. PKCS5Pad
 * always adds 1 to 16 bytes, each equal to the count added. PKCS5Unpad removes the count named by
 * the last byte.
 */
package iie.dcs.securecore.data;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum PaddingType
{
    NoPadding(0),
    PKCS5Padding(1);

    private int mType = 0;

    PaddingType(int type) {
        mType = type;
    }

    // PKCS5Padding扩充。SM4支持的数据块长度为128位，即块大小为16字节。
    public static byte[] PKCS5Pad(@NonNull byte[] data) {
        if (null == data) {
            return null;
        }

        // 填充后的数据长度
        int iLength = (data.length / Algorithm.SM4_BLOCK_LENGTH + 1)
                * Algorithm.SM4_BLOCK_LENGTH;
        byte[] paddedData = new byte[iLength];

        // 复制原始数据
        if (0 < data.length) {
            System.arraycopy(data, 0, paddedData, 0, data.length);
        }

        // 填充。填充对象是需要填充的长度
        byte mask = (byte)(iLength - data.length);
        Arrays.fill(paddedData, data.length, iLength, mask);

        return paddedData;
    }

    /**
     * Returns null for null or empty input, or input whose length is not a multiple of 16. Only
     * the last byte is examined to decide how much to remove.
     */
    public static byte[] PKCS5Unpad(@NonNull byte[] paddedData) {
        if ((null == paddedData) || (0 == paddedData.length)
                || (0 != paddedData.length % Algorithm.SM4_BLOCK_LENGTH)) {
            return null;
        }

        // 取得填充的长度
        int mask = paddedData[paddedData.length - 1] & 0xFF;

        // The count must be 1 to 16. For example, 32 bytes ending in 0x05 return the first 27
        // bytes, while a last byte of 0x00 or 0x11 returns null.
        if ((0 == mask) || (mask > Algorithm.SM4_BLOCK_LENGTH)) {
            return null;
        }

        // 返回结果
        return Arrays.copyOfRange(paddedData, 0, paddedData.length - mask);
    }

    /**
     * Only 1 maps to PKCS5Padding; every other number gives NoPadding.
     */
    public static PaddingType get(int type) {
        switch (type) {
            case 1: {
                return PKCS5Padding;
            }
            default:
                return NoPadding;
        }
    }

    @Override
    public final String toString() {
        return mType + "";
    }

    public final int value() {
        return mType;
    }
}
