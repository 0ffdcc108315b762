/*
 * Declares the device-level SKF calls that need no open container: device authentication and
 * label, application listing and deletion, hashing, random bytes, ECC and RSA verification,
 * external ECC encryption, raw command transmission, locking, and a few helper key operations.
 * Calls returning a hash, a key pair or other bytes declare SecureCoreException, except
 * SKF_GenRandom.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCKeyPairBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.DeviceInfo;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import java.util.List;

/**
 * The device's SKF calls besides initialisation and opening applications: application management,
 * digests, random numbers and the key operations that need no container.
 */
public interface LocalDeviceBase
{
    ResultCode SKF_ChangeDevAuthKey(@NonNull byte[] pbKeyValue);

    ResultCode SKF_SetLabel(@NonNull String szLabel);

    ResultCode SKF_DeleteApplication(@NonNull String szAppName);

    ResultCode SKF_DevAuth(@NonNull byte[] pbAuthData);

    /**
     * publicKey and id are nullable, so a digest can be started from the algorithm alone.
     */
    IHash SKF_DigestInit(@NonNull Algorithm algId, @Nullable ECCPublicKeyBlob publicKey, @Nullable byte[] id)
            throws SecureCoreException;

    ResultCode SKF_DisconnectDev();

    ResultCode SKF_ECCHashAndVerify(@NonNull ECCPublicKeyBlob pECCPubKeyBlob, @NonNull byte[] pucPlainText,
                                    @NonNull ECCSignatureBlob pECCSignatureBlob);

    ResultCode SKF_ECCVerify(@NonNull ECCPublicKeyBlob pECCPubKeyBlob, @NonNull byte[] pucData,
                             @NonNull ECCSignatureBlob pECCSignatureBlob);

    ResultCode SKF_EnumApplication(@NonNull List listApplication);

    ResultCode SKF_ExtECCEncrypt(@NonNull ECCPublicKeyBlob pECCEncBlob, @NonNull byte[] pucPlainText,
                                 @NonNull ECCCipherBlob pECCCipherBlob);

    /**
     * Has no throws clause and no result code, so the returned array is the only outcome the
     * caller sees.
     */
    byte[] SKF_GenRandom(int uiRandomLen);

    /**
     * Marked never null; the DeviceInfo it returns has no fields to read.
     */
    @NonNull
    DeviceInfo SKF_GetDevInfo();

    ResultCode SKF_LockDev(int timeOut);

    ResultCode SKF_RSAVerify(@NonNull RSAPublicKeyBlob pRSAPubKeyBlob, @NonNull byte[] pbData, @NonNull byte[] pbSignature);

    byte[] SKF_Transmit(@NonNull byte[] pucCommand) throws SecureCoreException;

    ResultCode SKF_UnlockDev();

    /**
     * Unlike the other setters here, it reports a boolean rather than a ResultCode.
     */
    boolean setAdminPublicKey(@NonNull ECCPublicKeyBlob pECCPublicKeyBlob);

    ECCKeyPairBlob generateECCKeyPair() throws SecureCoreException;

    byte[] SM2Decrypt(@NonNull byte[] pucPrivateKey, @NonNull byte[] pucEncryptedData) throws SecureCoreException;
}
