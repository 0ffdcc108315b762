/*
 * Session key handle giving one-call SKF_Encrypt and SKF_Decrypt plus Init, Update and Final
 * sequences set up by a BlockCipherParam; Init reports a ResultCode while data calls return bytes
 * or throw SecureCoreException.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ISessionKey extends DeviceHandle
{
    byte[] SKF_Decrypt(@NonNull final byte[] data) throws SecureCoreException;

    byte[] SKF_DecryptFinal() throws SecureCoreException;

    ResultCode SKF_DecryptInit(@NonNull BlockCipherParam params);

    byte[] SKF_DecryptUpdate(@NonNull final byte[] data) throws SecureCoreException;

    byte[] SKF_Encrypt(@NonNull final byte[] data) throws SecureCoreException;

    byte[] SKF_EncryptFinal() throws SecureCoreException;

    ResultCode SKF_EncryptInit(@NonNull BlockCipherParam params);

    byte[] SKF_EncryptUpdate(@NonNull final byte[] data) throws SecureCoreException;

    /**
     * Unlike the cipher Init calls, this one returns a new IMac handle.
     */
    IMac SKF_MacInit(@NonNull BlockCipherParam params) throws SecureCoreException;
}
