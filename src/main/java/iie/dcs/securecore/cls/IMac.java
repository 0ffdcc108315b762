package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

/**
 * A MAC opened from a session key. SKF_Mac takes the whole input at once; SKF_MacUpdate and
 * SKF_MacFinal take it in pieces.
 */
public interface IMac extends DeviceHandle
{
    byte[] SKF_Mac(@NonNull final byte[] data) throws SecureCoreException;

    /**
     * Reports failure as a ResultCode, unlike SKF_Mac and SKF_MacFinal, which throw.
     */
    ResultCode SKF_MacUpdate(@NonNull final byte[] data);

    /**
     * Ends the input given through SKF_MacUpdate and returns the MAC.
     */
    byte[] SKF_MacFinal() throws SecureCoreException;
}
