/*
 * Wraps one native session-key handle that belongs to a Container, for block encryption,
 * decryption and starting MACs. Each direction has an Init call that checks the cipher parameters,
 * one-shot Encrypt or Decrypt, and Update/Final calls for data in pieces. This wrapper keeps no
 * record of which Init succeeded; each call passes the handle straight to the device library.
 * Locks are taken on the device reached through container.application, which is the same monitor
 * that Application and Hash use, and MAC objects created here are registered in the container's
 * MAC list.
 */
package iie.dcs.securecore;

import androidx.annotation.NonNull;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.cls.DeviceHandle;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.securecore.util.ResultMapper;

class SessionKey extends ContainerBase implements ISessionKey {

    SessionKey(Container container, @NonNull DeviceHandle parent, int handle) {
        super(parent, handle, "");
        // The owning container gives access to the device lock and coreLib, and it holds the
        // sessionKeys and macs lists.
        this.container = container;
        this.kind = DataKind.SessionKey;
    }

    @Override
    public ResultCode SKF_CloseHandle() {
        if (!isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else {
            synchronized (container.application.device) {
                // Removes this key from the owner's open-key list under the device lock before the
                // handle is released.
                container.sessionKeys.remove(this);
            }
            return super.SKF_CloseHandle();
        }
    }

    @Override
    public byte[] SKF_Decrypt(@NonNull byte[] encrypted_data) throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else if (encrypted_data == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        } else {
            int result;

            // Filled by the native call; returned only when the result is SAR_OK, and otherwise
            // the code is thrown.
            ByteArray ret = new ByteArray();

            synchronized (container.application.device) {
                result = container.application.device.coreLib.Decrypt(handleId, encrypted_data, ret);
            }

            if (result == ResultCode.SAR_OK.value()) {
                return ret.getByteArray();
            } else {
                throw new SecureCoreException(result);
            }
        }
    }

    @Override
    public byte[] SKF_DecryptFinal() throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else {
            int result;

            ByteArray ret = new ByteArray();
            synchronized (container.application.device) {
                result = container.application.device.coreLib.DecryptFinal(handleId, ret);
            }

            // A non-OK result throws; only on SAR_OK are the remaining output bytes returned.
            if (result != ResultCode.SAR_OK.value()) {
                throw new SecureCoreException(result);
            } else {
                return ret.getByteArray();
            }
        }
    }

    @Override
    public ResultCode SKF_DecryptInit(@NonNull BlockCipherParam c_param) {
        if (!isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else if (c_param == null) {
            return ResultCode.SAR_OBJERR;
        } else if (c_param.isValid() && (c_param.getIV() == null || c_param.getIV().length == 16)) {
            int result;

            synchronized (container.application.device) {
                result = container.application.device.coreLib.DecryptInit(handleId, c_param);
            }

            // The native code is returned as a ResultCode instead of being thrown, because Init
            // produces no data.
            return ResultMapper.fromValue(ResultCode.class, result);
        } else {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
    }

    @Override
    public byte[] SKF_DecryptUpdate(@NonNull byte[] encrypted_data) throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else if (encrypted_data == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        } else {
            int result;

            ByteArray ret = new ByteArray();

            synchronized (container.application.device) {
                // A streaming step that returns whatever output the native call produced for this
                // chunk.
                result = container.application.device.coreLib.DecryptUpdate(handleId, encrypted_data, ret);
            }

            if (result == ResultCode.SAR_OK.value()) {
                return ret.getByteArray();
            } else {
                throw new SecureCoreException(result);
            }
        }
    }

    @Override
    public byte[] SKF_Encrypt(@NonNull byte[] plain_data) throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else if (plain_data == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        } else {
            int result;

            ByteArray ret = new ByteArray();

            synchronized (container.application.device) {
                // A one-shot encryption of the whole buffer with the key handle.
                result = container.application.device.coreLib.Encrypt(handleId, plain_data, ret);
            }

            if (result == ResultCode.SAR_OK.value()) {
                return ret.getByteArray();
            } else {
                throw new SecureCoreException(result);
            }
        }
    }

    @Override
    public byte[] SKF_EncryptFinal() throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else {
            int result;

            ByteArray ret = new ByteArray();
            synchronized (container.application.device) {
                result = container.application.device.coreLib.EncryptFinal(handleId, ret);
            }

            // A non-OK code throws; otherwise the bytes that finish the stream are returned.
            if (result != ResultCode.SAR_OK.value()) {
                throw new SecureCoreException(result);
            } else {
                return ret.getByteArray();
            }
        }
    }

    @Override
    public ResultCode SKF_EncryptInit(@NonNull BlockCipherParam c_param) {
        if (!isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else if (c_param == null) {
            return ResultCode.SAR_OBJERR;
        } else if (c_param.isValid() && (c_param.getIV() == null || c_param.getIV().length == 16)) {
            int result;

            synchronized (container.application.device) {
                result = container.application.device.coreLib.EncryptInit(handleId, c_param);
            }

            return ResultMapper.fromValue(ResultCode.class, result);
        } else {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
    }

    @Override
    public byte[] SKF_EncryptUpdate(@NonNull byte[] plain_data) throws SecureCoreException {
        if (!isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else if (plain_data == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        } else {
            int result;

            ByteArray ret = new ByteArray();

            synchronized (container.application.device) {
                // Each chunk's output comes back from this call; a failing code is thrown.
                result = container.application.device.coreLib.EncryptUpdate(handleId, plain_data, ret);
            }

            if (result == ResultCode.SAR_OK.value()) {
                return ret.getByteArray();
            } else {
                throw new SecureCoreException(result);
            }
        }
    }

    @Override
    public IMac SKF_MacInit(@NonNull BlockCipherParam c_param) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else {
            int result;

            // Null parameters give SAR_OBJERR, and parameters that fail isValid give
            // SAR_INVALIDPARAMERR; this path has no IV length check.
            if (c_param != null) {
                if (c_param.isValid()) {
                    Handle macHandle = new Handle();

                    synchronized (container.application.device) {
                        // at most 16 MAC objects may be open per container
                        if (container.macs.size() < 16) {
                            result = container.application.device.coreLib.MacInit(handleId, c_param, macHandle);

                            if (result == ResultCode.SAR_OK.value()) {
                                Mac mac =
                                        new Mac(container, getParent(), macHandle.getHandle());
                                container.macs.add(mac);
                                return mac;
                            }
                        } else {
                            result = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                        }
                    }
                } else {
                    result = ResultCode.SAR_INVALIDPARAMERR.value();
                }
            } else {
                result = ResultCode.SAR_OBJERR.value();
            }

            // Every path that did not return a Mac ends here, throwing the native, limit or
            // parameter code.
            throw new SecureCoreException(result);
        }
    }

    /**
     * The owning container; it is never reassigned, and it leads through application to the shared
     * device.
     */
    final Container container;
}
