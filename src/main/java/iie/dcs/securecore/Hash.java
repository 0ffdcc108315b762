/*
 * Wraps one native hash handle and turns the device library's integer results into byte arrays,
 * ResultCode values or SecureCoreException. SKF_Digest hashes one buffer in a single call, while
 * SKF_DigestUpdate feeds data in pieces and SKF_DigestFinal returns the digest. Closing removes
 * the object from the device's hash list before its handle is released. Each native call is made
 * while holding the device monitor.
 */
package iie.dcs.securecore;

import androidx.annotation.NonNull;

import iie.dcs.securecore.cls.DeviceHandle;
import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.securecore.util.ResultMapper;

class Hash extends ContainerBase implements IHash {

    Hash(SecureCoreDevice device, @NonNull DeviceHandle parent, int handle) {
        // A hash object has no name, so an empty string is passed as its name.
        super(parent, handle, "");

        this.device = device;
        this.kind = DataKind.Hash;
    }

    @Override
    public ResultCode SKF_CloseHandle() {
        if (!isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else {
            synchronized (device) {
                // Removal from the device's list happens under the lock so that it is serialized
                // with the other list changes made on this device.
                device.hashes.remove(this);
            }

            return super.SKF_CloseHandle();
        }
    }

    @Override
    public byte[] SKF_Digest(@NonNull byte[] input_data) throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else if (input_data == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        } else {
            int result;

            // Output holder that the native call fills; its bytes are read only when the result is
            // SAR_OK.
            ByteArray output_data_array = new ByteArray();

            synchronized (device) {
                result = device.coreLib.Digest(handleId, input_data, output_data_array);
            }

            if (result == ResultCode.SAR_OK.value()) {
                return output_data_array.getByteArray();
            } else {
                // Any non-OK native code is raised unchanged as the exception's value.
                throw new SecureCoreException(result);
            }
        }
    }

    @Override
    public byte[] SKF_DigestFinal() throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else {
            ByteArray output_data_array = new ByteArray();

            int result;

            synchronized (device) {
                result = device.coreLib.DigestFinal(handleId, output_data_array);
            }

            // Same mapping as SKF_Digest, with the test reversed: a non-OK code throws, and
            // otherwise the filled bytes are returned.
            if (result != ResultCode.SAR_OK.value()) {
                throw new SecureCoreException(result);
            } else {
                return output_data_array.getByteArray();
            }
        }
    }

    @Override
    public ResultCode SKF_DigestUpdate(@NonNull byte[] input_data) {
        if (!isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else if (input_data == null) {
            return ResultCode.SAR_OBJERR;
        } else {
            int result;

            synchronized (device) {
                result = device.coreLib.DigestUpdate(handleId, input_data);
            }

            // The streaming step returns the mapped code instead of throwing, because it produces
            // no output bytes.
            return ResultMapper.fromValue(ResultCode.class, result);
        }
    }

    final SecureCoreDevice device;
}
