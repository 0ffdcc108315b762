package iie.dcs.securecore.data;

/**
 * What SKF_GetDevInfo returns. The local secure core reports no device fields, so it is empty.
 */
public final class DeviceInfo
{
    /**
     * There are no fields, so nothing is set here.
     */
    public DeviceInfo() {
    }
}
