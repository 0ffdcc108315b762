/*
 * Operations on one container, most of them taking a PIN. Methods producing data or keys return
 * them and throw SecureCoreException, while signing, key generation, key pair import and file
 * writes return a ResultCode. ECC key agreement comes in two forms:
 * SKF_GenerateAgreementDataWithECC returns an ILocalAgreement to be completed later with the
 * peer's keys, and SKF_GenerateAgreementDataAndKeyWithECC takes both sides' keys and IDs and
 * returns an ISessionKey at once.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ILocalContainer extends LocalContainerBase, ContainerCryptoOps
{
    /**
     * Returns the decrypted bytes of an ECC cipher blob, with failures surfacing as
     * SecureCoreException.
     */
    byte[] SKF_ECCDecrypt(@NonNull final String pin,
                          @NonNull final ECCCipherBlob cipher) throws SecureCoreException;

    ResultCode SKF_ECCHashAndSignData(@NonNull final String pin,
                                      @NonNull final byte[] message,
                                      @NonNull ECCSignatureBlob signature);

    /**
     * 使用指定容器的私钥签名数据
     */
    ResultCode SKF_ECCSignData(@NonNull final String pin,
                               @NonNull final byte[] message,
                               @NonNull ECCSignatureBlob signature);

    /**
     * 在当前容器中生成ECC密钥对。注意，生成的密钥对存放在容器里，不会直接返回私钥信息
     * @param pin PIN码
     * @param algorithm 指定用于生成密钥对的算法标识
     * @param pubKey 公钥信息
     * @return 执行结果
     */
    ResultCode SKF_GenECCKeyPair(@NonNull final String pin,
                                 @NonNull final Algorithm algorithm,
                                 @NonNull ECCPublicKeyBlob pubKey);

    ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(@NonNull final String pin,
                                                       @NonNull final Algorithm algorithm,
                                                       @NonNull final ECCPublicKeyBlob pubKey,
                                                       @NonNull final ECCPublicKeyBlob tmpPubKey,
                                                       @NonNull final ECCPublicKeyBlob targetPubKey,
                                                       @NonNull final byte[] ID,
                                                       @NonNull final byte[] targetID)
            throws SecureCoreException;

    /**
     * The only method here without a PIN; the returned ILocalAgreement asks for it in
     * SKF_GenerateKeyWithECC.
     */
    ILocalAgreement SKF_GenerateAgreementDataWithECC(@NonNull final Algorithm algorithm,
                                                     @NonNull final ECCPublicKeyBlob pubKey,
                                                     @NonNull final byte[] id)
            throws SecureCoreException;

    /**
     * 导入当前容器的密钥对
     * @param pin PIN码
     * @param keyBlob  EnvelopedKeyBlob 密钥结构
     * @return 执行结果
     */
    ResultCode SKF_ImportECCKeyPair(@NonNull final String pin,
                                    @NonNull final EnvelopedKeyBlob keyBlob);

    /**
     * Turns keyData for the given algorithm into an ISessionKey handle, which offers the encrypt,
     * decrypt and MAC calls.
     */
    ISessionKey SKF_ImportSessionKey(@NonNull final String pin,
                                     @NonNull final Algorithm algorithm,
                                     @NonNull final byte[] keyData) throws SecureCoreException;

    /**
     * Takes the read window as offset and length and returns the bytes; problems surface as
     * SecureCoreException rather than a ResultCode.
     */
    byte[] SKF_ReadFile(@NonNull final String pin,
                        @NonNull final String fileName,
                        final int offset, final int length)
            throws SecureCoreException;

    /**
     * The byte count travels separately from the content array, and the outcome is only a
     * ResultCode.
     */
    ResultCode SKF_WriteFile(@NonNull final String pin,
                             @NonNull final String fileName,
                             final int offset,
                             @NonNull final byte[] content,
                             final int count);
}
