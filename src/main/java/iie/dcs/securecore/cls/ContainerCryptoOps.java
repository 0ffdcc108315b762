/*
 * Declares a container's key operations beyond ILocalContainer: exporting a session key under an
 * ECC or RSA public key, generating and importing key pairs, RSA signing, and backing up,
 * restoring and re-PINning the sign key. Every call here that returns bytes or a session key
 * declares SecureCoreException for failure; getSignKeyID returns its id without one, and the rest
 * report through a ResultCode.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import java.util.List;

/**
 * The container's key calls that ILocalContainer does not declare: session key export, RSA, the
 * co-operative key with its server, and the sign key's backup, restore and PIN.
 */
public interface ContainerCryptoOps
{
    ISessionKey SKF_ECCExportSessionKey(@NonNull final Algorithm algo, @NonNull final ECCPublicKeyBlob eccPublicKeyBlob,
                                        @NonNull final ECCCipherBlob eccCipherBlob) throws SecureCoreException;

    /**
     * Unlike SKF_GenRSAKeyPair, it needs the PIN and the same appID, appSecret and list that
     * setServerAuthInfo takes.
     */
    ResultCode SKF_GenECCKeyPair(@NonNull final String pin, @NonNull final Algorithm algorithm, @NonNull final String appID,
                                 @NonNull final String appSecret, @NonNull final List list,
                                 @NonNull final ECCPublicKeyBlob eccPublicKeyBlob);

    ResultCode SKF_GenRSAKeyPair(final int bits, @NonNull final RSAPublicKeyBlob rsaPublicKeyBlob);

    ResultCode SKF_ImportRSAKeyPair(@NonNull final Algorithm algorithm, @NonNull final byte[] wrappedKey,
                                    @NonNull final byte[] encryptedData);

    ISessionKey SKF_RSAExportSessionKey(@NonNull final Algorithm algorithm, @NonNull final RSAPublicKeyBlob rsaPublicKeyBlob,
                                        @NonNull final byte[] data) throws SecureCoreException;

    byte[] SKF_RSASignData(@NonNull final byte[] data) throws SecureCoreException;

    byte[] backupSignKey() throws SecureCoreException;

    @NonNull
    ResultCode changeSignKeyPIN(@NonNull final String oldPin, @NonNull final String newPin);

    byte[] decryptBySignKey(@NonNull final String pin, @NonNull final ECCCipherBlob eccCipherBlob) throws SecureCoreException;

    @NonNull
    String getSignKeyID();

    byte[] getSignKeyPINInfoCipher() throws SecureCoreException;

    ResultCode resetSignKeyPIN(@NonNull final byte[] pinInfo, @NonNull final String newPin);

    /**
     * There are two restore overloads: this one names the key by keyID, and the other is handed
     * the key material as bytes; only this form is marked as never returning null.
     */
    @NonNull
    ResultCode restoreSignKey(@NonNull final String pin, @NonNull final String keyID);

    ResultCode restoreSignKey(@NonNull final String pin, @NonNull final byte[] keyData);

    ResultCode setServerAuthInfo(@NonNull final String appID, @NonNull final String appSecret, @NonNull final List list);
}
