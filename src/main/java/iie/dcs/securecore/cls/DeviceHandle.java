package iie.dcs.securecore.cls;

import iie.dcs.securecore.data.ResultCode;

/**
 * An open object of the secure core: its native handle, its name ("" for unnamed objects) and the
 * object it was opened from (null for the device). SKF_CloseHandle releases it; a second close
 * gives SAR_ALREADYCLOSED.
 */
public interface DeviceHandle
{
    /**
     * The native handle number of this object.
     */
    int getHandle();

    String getName();

    DeviceHandle getParent();

    ResultCode SKF_CloseHandle();
}
