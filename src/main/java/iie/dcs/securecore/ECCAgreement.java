/*
 * Creates session keys by ECC key agreement inside one container, and detaches itself from that
 * container when closed. SKF_GenerateKeyWithECC checks the PIN, the two key blobs and the Id.
 * Then, holding the lock of the device object reached through container.application, it checks the
 * container's session-key count and loads the data encryption key for parentHandle. It runs the
 * native agreement on this object's handleId and erases the data key again. Each key it produces
 * becomes a SessionKey added to container.sessionKeys, which SKF_CloseHandle leaves alone: closing
 * removes only this object from container.agreements.
 */
package iie.dcs.securecore;

import androidx.annotation.NonNull;

import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.cls.DeviceHandle;
import iie.dcs.securecore.cls.ILocalAgreement;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.utils.ParamValidator;

class ECCAgreement extends ContainerBase implements ILocalAgreement {
    final Container container;
    /**
     * Copied from the parent handle at construction; it is the handle under which ensureDataKey
     * loads the data key and EraseDataEncryptionKey later removes it.
     */
    private int parentHandle=0;

    ECCAgreement(Container container, @NonNull DeviceHandle parent, int handleId) {
        super(parent, handleId, "");
        this.container = container;
        kind = DataKind.Agreement;
        parentHandle = parent.getHandle();
    }

    @Override
    public ISessionKey SKF_GenerateKeyWithECC(@NonNull String szPin, @NonNull ECCPublicKeyBlob pDHPUBLICKEYBLOB,
                                              @NonNull ECCPublicKeyBlob pblobECCAgreement, @NonNull byte[] Id) throws SecureCoreException {
        // A closed object throws before any argument is looked at, so a closed handle with bad
        // arguments reports SAR_ALREADYCLOSED.
        if(!isOpened()) throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());

        // 验证参数
        int result;
        if(!ParamValidator.isValidPin(szPin)) {
            throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
        } else if(null == pDHPUBLICKEYBLOB || null == pblobECCAgreement || null == Id) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        } else if(32 < Id.length) {
            throw new SecureCoreException(ResultCode.SAR_INDATALENERR.value());
        } else if(!pDHPUBLICKEYBLOB.isValid() || !pblobECCAgreement.isValid()) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }

        synchronized (container.application.device) {
            // At most 16 open session keys per container: with 16 already in the list, the method
            // throws SAR_MAXOPENEDCIPHEROBJCOUNT without touching the native layer.
            if(container.sessionKeys.size() < 16) {
                // Any non-OK result from loading the data key is replaced by SAR_DATAKEYERR, so
                // the caller never sees the underlying code.
                result = container.ensureDataKey(parentHandle, szPin);
                if(ResultCode.SAR_OK.value() == result) {
                    // 密钥协商
                    Handle keyHandle = new Handle();
                    result = container.application.device.coreLib.GenerateKeyWithECC(handleId, pDHPUBLICKEYBLOB, pblobECCAgreement, Id, keyHandle);

                    // 删除数据密钥
                    container.application.device.coreLib.EraseDataEncryptionKey(parentHandle);
                    if (ResultCode.SAR_OK.value() == result) {
                        ISessionKey sessionKey = new SessionKey(container, this, keyHandle.getHandle());
                        // Adding the key here is what makes it count toward the limit of 16
                        // checked above.
                        container.sessionKeys.add(sessionKey);
                        return sessionKey;
                    }
                } else {
                    result = ResultCode.SAR_DATAKEYERR.value();
                }
            } else {
                result = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
            }
        }

        // Reached on every failure path with the last result code, including a failed native
        // agreement.
        throw new SecureCoreException(result);
    }

    @Override
    public ResultCode SKF_CloseHandle() {
        if(!isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }

        synchronized (container.application.device) {
            // Removed under the device lock so other threads using the same container do not see
            // the list mid-change.
            container.agreements.remove(this);
        }

        return super.SKF_CloseHandle();
    }
}
