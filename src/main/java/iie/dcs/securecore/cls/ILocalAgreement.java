/*
 * Intermediate agreement handle returned by ILocalContainer.SKF_GenerateAgreementDataWithECC; its
 * one method takes a PIN, the remote public and temporary public keys and a response ID and yields
 * an ISessionKey.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ILocalAgreement extends DeviceHandle
{
    ISessionKey SKF_GenerateKeyWithECC(@NonNull final String pin,
                                       @NonNull final ECCPublicKeyBlob remotePubKey,
                                       @NonNull final ECCPublicKeyBlob remoteTmpPubKey,
                                       @NonNull final byte[] responseID)
    throws SecureCoreException;
}
