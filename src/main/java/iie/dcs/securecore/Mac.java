/*
 * Computes a MAC over data through a native handle that belongs to a container. SKF_Mac does it in
 * one call, while SKF_MacUpdate and SKF_MacFinal feed data in parts and then collect the result.
 * Each native call names the same handleId and runs while holding the lock on the device object
 * reached through container.application. SKF_CloseHandle removes this object from container.macs
 * before the base class closes the handle.
 */
package iie.dcs.securecore;

import androidx.annotation.NonNull;

import iie.dcs.securecore.util.ResultMapper;
import iie.dcs.securecore.cls.DeviceHandle;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

class Mac extends ContainerBase implements IMac {
    final Container container;

    Mac(Container container, @NonNull DeviceHandle parent, int handleId) {
        super(parent, handleId, "");
        this.container = container;
        kind = DataKind.Mac;
    }

    @Override
    public byte[] SKF_Mac(@NonNull byte[] data) throws SecureCoreException {
        // A closed object fails here first, before the null check on data.
        if(!isOpened()) throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());

        // 验证参数
        int result;
        // A null array gives SAR_OBJERR; an empty array is passed to the native call.
        if(null != data) {
            ByteArray macBuffer = new ByteArray();
            synchronized (container.application.device) {
                // The native layer writes the MAC into macBuffer; on any non-OK code the method
                // falls through and throws that code.
                result = container.application.device.coreLib.Mac(handleId, data, macBuffer);
                if(ResultCode.SAR_OK.value() == result) {
                    return macBuffer.getByteArray();
                }
            }
        } else {
            result = ResultCode.SAR_OBJERR.value();
        }

        throw new SecureCoreException(result);
    }

    @Override
    public ResultCode SKF_MacUpdate(@NonNull byte[] pbData) {
        // Unlike SKF_Mac and SKF_MacFinal, this reports errors as a returned ResultCode rather
        // than an exception.
        if(!isOpened()) return ResultCode.SAR_ALREADYCLOSED;

        // 验证参数
        if(null == pbData) {
            return ResultCode.SAR_OBJERR;
        }

        synchronized (container.application.device) {
            int result = container.application.device.coreLib.MacUpdate(handleId, pbData);

            // Maps the native integer onto the matching ResultCode enum constant.
            return ResultMapper.fromValue(ResultCode.class, result);
        }
    }

    @Override
    public byte[] SKF_MacFinal() throws SecureCoreException {
        if(!isOpened()) throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());

        // The buffer is created outside the lock; only the native call that fills it needs to run
        // while holding it.
        ByteArray macBuffer = new ByteArray();
        synchronized (container.application.device) {
            int result = container.application.device.coreLib.MacFinal(handleId, macBuffer);
            if(ResultCode.SAR_OK.value() != result) {
                throw new SecureCoreException(result);
            }
        }

        return macBuffer.getByteArray();
    }

    @Override
    public ResultCode SKF_CloseHandle() {
        if(!isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }

        synchronized (container.application.device) {
            // Removed while holding the device lock before closing, so the container's list no
            // longer holds this MAC.
            container.macs.remove(this);
        }

        return super.SKF_CloseHandle();
    }
}
