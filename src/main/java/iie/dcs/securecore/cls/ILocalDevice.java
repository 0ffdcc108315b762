package iie.dcs.securecore.cls;

import android.content.Context;

import androidx.annotation.NonNull;

import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

/**
 * 指向本地的安全设备
 */
public interface ILocalDevice extends LocalDeviceBase
{
    /**
     * 初始化本地的安全设备
     */
    ResultCode Initialize(@NonNull final Context context);

    /**
     * 在本地安全设备上创建应用
     */
    ILocalApplication SKF_CreateApplication(@NonNull final String appName)
    throws SecureCoreException;

    /**
     * 打开指定的本地应用
     */
    ILocalApplication SKF_OpenApplication(@NonNull final String appName)
            throws SecureCoreException;
}
