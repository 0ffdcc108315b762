/*
 * Hashing on a device handle, either in one SKF_Digest call or as SKF_DigestUpdate calls reporting
 * a ResultCode followed by SKF_DigestFinal.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface IHash extends DeviceHandle
{
    byte[] SKF_Digest(@NonNull final byte[] data) throws SecureCoreException;

    byte[] SKF_DigestFinal() throws SecureCoreException;

    ResultCode SKF_DigestUpdate(@NonNull final byte[] data);
}
