/*
 * Implements a key container on a secure device, reached through the native calls of the owning
 * device's coreLib. Most operations first check that the container is still open and validate
 * their arguments, then make their native calls while holding the lock on application.device. The
 * integer result is then either mapped to a ResultCode or thrown inside a SecureCoreException. The
 * cached containerType picks the path for key operations: SM2_LOCAL keys are used on the device
 * alone, SM2_COOP keys also go through a server described by serverAuthInfo, and the generate and
 * restore methods set the type when they succeed. Operations that need the data encryption key
 * call ensureDataKey first and call EraseDataEncryptionKey after their main call once it succeeds.
 * Session keys, MACs and agreements opened here are kept in lists so that SKF_CloseContainer can
 * close them, and no new session key or agreement is created while 16 are open.
 */
package iie.dcs.securecore;

import androidx.annotation.NonNull;

import iie.dcs.securecore.util.ResultMapper;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.cls.DeviceHandle;
import iie.dcs.securecore.cls.ILocalAgreement;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.comm.ServerAuthInfo;
import iie.dcs.securecore.comm.ServerInfo;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.ContainerType;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.Int;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.utils.ParamValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * application.containers holds this object until SKF_CloseContainer removes it; the open state,
 * handle and name checked throughout come from ContainerBase.
 */
class Container extends ContainerBase implements ILocalContainer {
    /**
     * Every native call goes through application.device.coreLib, and that same device object is
     * the lock, so calls from containers that share it never overlap.
     */
    final Application application;
    /**
     * Open SessionKey objects created by the export, import and agreement methods; each creator
     * refuses with SAR_MAXOPENEDCIPHEROBJCOUNT once 16 are held.
     */
    List sessionKeys;
    /**
     * Open IMac objects; SKF_CloseContainer closes each before the container itself.
     */
    List macs;
    /**
     * Open ECCAgreement objects from SKF_GenerateAgreementDataWithECC, capped at 16 like
     * sessionKeys.
     */
    List agreements;
    /**
     * Passed to every server-assisted call; it carries the device ID, app ID, app secret, server
     * list and key ID that those calls read.
     */
    private ServerAuthInfo serverAuthInfo;
    /**
     * Cached key type that routes signing, decryption and PIN handling; only the generate and
     * restore methods change it after construction.
     */
    private ContainerType containerType;

    Container(final Application application, @NonNull final DeviceHandle deviceHandle, final int containerHandle, @NonNull final String containerName) {
        super(deviceHandle, containerHandle, containerName);
        this.application = application;
        this.sessionKeys = new ArrayList();
        this.macs = new ArrayList();
        this.agreements = new ArrayList();
        this.serverAuthInfo = new ServerAuthInfo();
        this.containerType = ContainerType.NoKey;
        this.kind = DataKind.Container;
        // The device ID joins three parts with underscores: for a device named "tf" and a
        // container "c1" it becomes SecureCoreDevice.deviceId followed by "_tf_c1".
        this.serverAuthInfo.setDeviceID(String.format("%s_%s_%s", SecureCoreDevice.deviceId, deviceHandle.getName(), containerName));
        // Fills the remaining server fields from what the device has stored for this container, so
        // server calls work without setServerAuthInfo having been called in this session.
        application.device.coreLib.GetServerAuthInfo(this.containerHandle, this.serverAuthInfo);
        // If the type cannot be read, the container is treated as holding no key, which keeps the
        // key-generation and byte-array restore paths open.
        final Int type = new Int();
        if (ResultCode.SAR_OK.value() == application.device.coreLib.GetContainerType(containerHandle, type)) {
            this.containerType = ContainerType.get(type.getInt());
        } else {
            this.containerType = ContainerType.NoKey;
        }
    }

    // Makes sure the data encryption key is available, restoring it with the PIN when it is not.
    final int ensureDataKey(final int handle, @NonNull final String pin) {
        // Makes native calls without taking the device lock itself, so each caller invokes it
        // inside synchronized(application.device) and erases the key afterwards with
        // EraseDataEncryptionKey.
        int result;
        // Only SM2 containers have a data encryption key; any other type gets SAR_KEYNOTFOUNDERR
        // without a native call.
        if (this.containerType != ContainerType.SM2_COOP && this.containerType != ContainerType.SM2_LOCAL) {
            result = ResultCode.SAR_KEYNOTFOUNDERR.value();
        } else {
            // When the key is already loaded, SAR_OK is returned at once and the PIN is not used.
            final int checkDataEncryptionKeyStatus = this.application.device.coreLib.CheckDataEncryptionKeyStatus(handle);
            if (ResultCode.SAR_OK.value() == checkDataEncryptionKeyStatus) {
                return checkDataEncryptionKeyStatus;
            }
            int restoreResult;
            // A local container restores the key on the device with the PIN alone; a cooperative
            // one also needs the server, so serverAuthInfo is passed along.
            if (ContainerType.SM2_LOCAL == this.containerType) {
                restoreResult = this.application.device.coreLib.RestoreDataEncryptionKey(handle, pin);
            } else {
                restoreResult = this.application.device.coreLib.restoreDataEncryptionKeyWithServer(handle, pin, this.serverAuthInfo);
            }
            if (ResultCode.SAR_OK.value() == restoreResult) {
                return restoreResult;
            }
            // Any restore failure becomes SAR_FAIL, so callers only tell success from failure and
            // report SAR_DATAKEYERR themselves.
            result = ResultCode.SAR_FAIL.value();
        }
        return result;
    }

    @Override
    public ResultCode SKF_CheckKeyPairExistence(final boolean signFlag) {
        // A closed container answers with a code instead of touching the stale handle.
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        int checkKeyPairExistence;
        synchronized (this.application.device) {
            // signFlag selects which of the container's key pairs is checked; the device's answer
            // is returned as a ResultCode unchanged.
            checkKeyPairExistence = this.application.device.coreLib.CheckKeyPairExistence(this.containerHandle, signFlag);
        }
        return ResultMapper.fromValue(ResultCode.class, checkKeyPairExistence);
    }

    @Override
    public ResultCode SKF_CloseContainer() {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        // The child objects and the removal from application.containers are handled under one
        // lock, so no other device call runs between them.
        synchronized (this.application.device) {
            // Each pass closes the first element; the loop ends only when SKF_CloseHandle takes
            // the object out of sessionKeys, and the same holds for the two loops below.
            while (this.sessionKeys.size() > 0) {
                final ISessionKey sessionKey = (ISessionKey) this.sessionKeys.get(0);
                sessionKey.SKF_CloseHandle();
            }
            while (this.macs.size() > 0) {
                final IMac mac = (IMac) this.macs.get(0);
                mac.SKF_CloseHandle();
            }
            while (this.agreements.size() > 0) {
                final ILocalAgreement localAgreement = (ILocalAgreement)this.agreements.get(0);
                localAgreement.SKF_CloseHandle();
            }
            // Removing the container before closing its own handle means the application no longer
            // lists it even if SKF_CloseHandle fails.
            this.application.containers.remove(this);
        }
        return this.SKF_CloseHandle();
    }

    @Override
    public ResultCode SKF_CreateFile(@NonNull final String fileName, final int fileSize) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidFileName(fileName)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        // A size of zero or less is refused here; for example a size of 0 never reaches
        // CreateFile.
        if (fileSize <= 0) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        int createFile;
        synchronized (this.application.device) {
            // The two trailing zeros are passed as fixed values for the remaining CreateFile
            // arguments.
            createFile = this.application.device.coreLib.CreateFile(this.containerHandle, fileName, fileSize, 0, 0);
        }
        return ResultMapper.fromValue(ResultCode.class, createFile);
    }

    @Override
    public ResultCode SKF_DeleteFile(@NonNull final String fileName) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidFileName(fileName)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        int deleteFile;
        synchronized (this.application.device) {
            // Deleting needs only a valid file name; no PIN or data key is involved.
            deleteFile = this.application.device.coreLib.DeleteFile(this.containerHandle, fileName);
        }
        return ResultMapper.fromValue(ResultCode.class, deleteFile);
    }

    @Override
    public byte[] SKF_ECCDecrypt(@NonNull final String pin, @NonNull final ECCCipherBlob eccCipherBlob) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        if (!ParamValidator.isValidPin(pin)) {
            throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
        }
        if (eccCipherBlob == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        }
        // A blob that fails its own isValid check is refused before the lock is taken or the data
        // key is touched.
        if (!eccCipherBlob.isValid()) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        int eccDecrypt;
        synchronized (this.application.device) {
            // Decryption needs the data encryption key, so it is restored with the PIN first;
            // failure to do so throws SAR_DATAKEYERR.
            final int ensuredDataKey = this.ensureDataKey(this.containerHandle, pin);
            if (ResultCode.SAR_OK.value() == ensuredDataKey) {
                final ByteArray byteArray = new ByteArray();
                eccDecrypt = this.application.device.coreLib.ECCDecrypt(this.containerHandle, eccCipherBlob, byteArray);
                // The data key is erased right after decryption whether or not it worked, so it is
                // only loaded while this call runs.
                this.application.device.coreLib.EraseDataEncryptionKey(this.containerHandle);
                if (ResultCode.SAR_OK.value() == eccDecrypt) {
                    return byteArray.getByteArray();
                }
            }
            else {
                throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
            }
        }
        // Reached only when ECCDecrypt itself failed; its device code is thrown as is.
        throw new SecureCoreException(eccDecrypt);
    }

    @Override
    public ISessionKey SKF_ECCExportSessionKey(@NonNull final Algorithm algo, @NonNull final ECCPublicKeyBlob eccPublicKeyBlob, @NonNull final ECCCipherBlob eccCipherBlob) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        // The public key is checked with isValid, while eccCipherBlob is only checked for null
        // because ExportSessionKey writes the wrapped key into it.
        if (eccPublicKeyBlob == null || eccCipherBlob == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        }
        if (!eccPublicKeyBlob.isValid()) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        final Handle handle = new Handle();
        int eccExportSessionKey;
        synchronized (this.application.device) {
            // No PIN is needed here; the limit is checked first so a refused call leaves the
            // device untouched.
            if (this.sessionKeys.size() < 16) {
                eccExportSessionKey = this.application.device.coreLib.ECCExportSessionKey(this.containerHandle, algo.value(), eccPublicKeyBlob, eccCipherBlob, handle);
                if (eccExportSessionKey == ResultCode.SAR_OK.value()) {
                    // The new SessionKey wraps the handle from the device and is added to
                    // sessionKeys so SKF_CloseContainer can close it later.
                    final SessionKey sessionKey = new SessionKey(this, this, handle.getHandle());
                    this.sessionKeys.add(sessionKey);
                    return sessionKey;
                }
            }
            else {
                throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
            }
        }
        throw new SecureCoreException(eccExportSessionKey);
    }

    @Override
    public ResultCode SKF_ECCHashAndSignData(@NonNull final String pin, @NonNull final byte[] data, @NonNull final ECCSignatureBlob eccSignatureBlob) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        if (data == null || eccSignatureBlob == null) {
            return ResultCode.SAR_OBJERR;
        }
        // Only SM2 key types can sign; NoKey or RSA containers get SAR_KEYNOTFOUNDERR before any
        // native call.
        if (this.containerType != ContainerType.SM2_LOCAL && this.containerType != ContainerType.SM2_COOP) {
            return ResultCode.SAR_KEYNOTFOUNDERR;
        }
        int eccHashAndSignData;
        synchronized (this.application.device) {
            if (ContainerType.SM2_COOP == this.containerType) {
                // A cooperative key signs together with the server; the true flag asks coSignCore
                // to hash the raw data before signing.
                eccHashAndSignData = this.application.device.coreLib.coSignCore(this.containerHandle, pin, this.serverAuthInfo, data, true, eccSignatureBlob);
            }
            else {
                eccHashAndSignData = this.application.device.coreLib.ECCHashAndSignData(this.containerHandle, pin, data, eccSignatureBlob);
            }
            // After a signature is produced, it is checked against the container's exported
            // signing public key before success is reported.
            if (ResultCode.SAR_OK.value() == eccHashAndSignData) {
                final ByteArray byteArray = new ByteArray();
                final ECCPublicKeyBlob eccPublicKeyBlob = new ECCPublicKeyBlob();
                eccHashAndSignData = this.application.device.coreLib.ExportPublicKey(this.containerHandle, true, byteArray);
                // Either a failed export or a public key that cannot be parsed is reported as
                // SAR_PININCORRECT rather than the underlying code.
                if (ResultCode.SAR_OK.value() == eccHashAndSignData && eccPublicKeyBlob.readFromByteArray(byteArray.getByteArray())) {
                    eccHashAndSignData = this.application.device.coreLib.ECCHashAndVerify(eccPublicKeyBlob, data, eccSignatureBlob);
                    // A signature that does not verify is also turned into SAR_PININCORRECT, so
                    // the caller only sees SAR_OK once the signature has been checked.
                    if (ResultCode.SAR_OK.value() != eccHashAndSignData) {
                        eccHashAndSignData = ResultCode.SAR_PININCORRECT.value();
                    }
                }
                else {
                    eccHashAndSignData = ResultCode.SAR_PININCORRECT.value();
                }
            }
        }
        return ResultMapper.fromValue(ResultCode.class, eccHashAndSignData);
    }

    @Override
    public ResultCode SKF_ECCSignData(@NonNull final String pin, @NonNull final byte[] data, @NonNull final ECCSignatureBlob eccSignatureBlob) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        if (data == null || eccSignatureBlob == null) {
            return ResultCode.SAR_OBJERR;
        }
        // This variant signs a digest that has already been computed, so data must be exactly
        // SM3_HASH_LENGTH bytes; any other length gives SAR_INVALIDPARAMERR.
        if (Algorithm.SM3_HASH_LENGTH != data.length) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (this.containerType != ContainerType.SM2_LOCAL && this.containerType != ContainerType.SM2_COOP) {
            return ResultCode.SAR_KEYNOTFOUNDERR;
        }
        int eccSignData;
        synchronized (this.application.device) {
            if (ContainerType.SM2_COOP == this.containerType) {
                // The false flag tells coSignCore that data is already a digest and must not be
                // hashed again.
                eccSignData = this.application.device.coreLib.coSignCore(this.containerHandle, pin, this.serverAuthInfo, data, false, eccSignatureBlob);
            }
            else {
                eccSignData = this.application.device.coreLib.ECCSignData(this.containerHandle, pin, data, eccSignatureBlob);
            }
            if (ResultCode.SAR_OK.value() == eccSignData) {
                final ByteArray byteArray = new ByteArray();
                final ECCPublicKeyBlob eccPublicKeyBlob = new ECCPublicKeyBlob();
                eccSignData = this.application.device.coreLib.ExportPublicKey(this.containerHandle, true, byteArray);
                // Same check as in SKF_ECCHashAndSignData, but with ECCVerify on the digest
                // instead of hashing the data first.
                if (ResultCode.SAR_OK.value() == eccSignData && eccPublicKeyBlob.readFromByteArray(byteArray.getByteArray())) {
                    eccSignData = this.application.device.coreLib.ECCVerify(eccPublicKeyBlob, data, eccSignatureBlob);
                    if (ResultCode.SAR_OK.value() != eccSignData) {
                        eccSignData = ResultCode.SAR_PININCORRECT.value();
                    }
                }
                else {
                    eccSignData = ResultCode.SAR_PININCORRECT.value();
                }
            }
        }
        return ResultMapper.fromValue(ResultCode.class, eccSignData);
    }

    @Override
    public ResultCode SKF_EnumFiles(@NonNull final List list) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (list == null) {
            return ResultCode.SAR_OBJERR;
        }
        // The list is emptied first, so on return it holds only the names the device reports and
        // none from an earlier call.
        list.clear();
        int enumFiles;
        synchronized (this.application.device) {
            enumFiles = this.application.device.coreLib.EnumFiles(this.containerHandle, list);
        }
        return ResultMapper.fromValue(ResultCode.class, enumFiles);
    }

    @Override
    public byte[] SKF_ExportCertificate(final boolean signFlag) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        final ByteArray byteArray = new ByteArray();
        int exportCertificate;
        synchronized (this.application.device) {
            // signFlag selects the signing or the encryption certificate; on failure the device
            // code is thrown rather than returning an empty array.
            exportCertificate = this.application.device.coreLib.ExportCertificate(this.containerHandle, signFlag, byteArray);
        }
        if (exportCertificate != ResultCode.SAR_OK.value()) {
            throw new SecureCoreException(exportCertificate);
        }
        return byteArray.getByteArray();
    }

    @Override
    public byte[] SKF_ExportPublicKey(final boolean signFlag) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        final ByteArray byteArray = new ByteArray();
        int exportPublicKey;
        synchronized (this.application.device) {
            // The key bytes come back in the device's raw form; callers that need a blob parse
            // them with ECCPublicKeyBlob.readFromByteArray, as the signing methods do.
            exportPublicKey = this.application.device.coreLib.ExportPublicKey(this.containerHandle, signFlag, byteArray);
        }
        if (exportPublicKey != ResultCode.SAR_OK.value()) {
            throw new SecureCoreException(exportPublicKey);
        }
        return byteArray.getByteArray();
    }

    @Override
    public ResultCode SKF_GenECCKeyPair(@NonNull final String pin, @NonNull final Algorithm algo, @NonNull final ECCPublicKeyBlob eccPublicKeyBlob) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        // A key pair may only be generated in an empty container; any existing key type gives
        // SAR_KEYALREADYEXISTS.
        if (ContainerType.NoKey != this.containerType) {
            return ResultCode.SAR_KEYALREADYEXISTS;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        if (eccPublicKeyBlob == null) {
            return ResultCode.SAR_OBJERR;
        }
        int genECCKeyPair;
        synchronized (this.application.device) {
            genECCKeyPair = this.application.device.coreLib.GenECCKeyPair(this.containerHandle, pin, algo.value(), eccPublicKeyBlob);
        }
        // Success makes this a local SM2 container, which later signing, decryption and PIN
        // methods rely on to pick the device-only path.
        if (ResultCode.SAR_OK.value() == genECCKeyPair) {
            this.containerType = ContainerType.SM2_LOCAL;
        }
        return ResultMapper.fromValue(ResultCode.class, genECCKeyPair);
    }

    @Override
    public ResultCode SKF_GenECCKeyPair(@NonNull final String pin, @NonNull final Algorithm algorithm, @NonNull final String appID, @NonNull final String appSecret, @NonNull final List list, @NonNull final ECCPublicKeyBlob eccPublicKeyBlob) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (ContainerType.NoKey != this.containerType) {
            return ResultCode.SAR_KEYALREADYEXISTS;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        if (appID == null || appSecret == null || list == null || eccPublicKeyBlob == null) {
            return ResultCode.SAR_OBJERR;
        }
        // Only SGD_SM2_1 is accepted for server-assisted generation; other algorithms give
        // SAR_NOTSUPPORTALG.
        if (Algorithm.SGD_SM2_1 != algorithm) {
            return ResultCode.SAR_NOTSUPPORTALG;
        }
        if (!ParamValidator.isValidAppId(appID)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (!ParamValidator.isValidAppSecret(appSecret)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        // At least one server is required, since the cooperative key is generated with a server's
        // help.
        if (list.size() == 0) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        // The app credentials and servers are stored in serverAuthInfo before the call because
        // generateSignKeyWithServer reads them from there; they stay stored whatever the result.
        this.serverAuthInfo.setAppID(appID);
        this.serverAuthInfo.setAppSecret(appSecret);
        this.serverAuthInfo.setServerList(list);
        int generateSignKeyWithServer;
        synchronized (this.application.device) {
            generateSignKeyWithServer = this.application.device.coreLib.generateSignKeyWithServer(this.containerHandle, pin, this.serverAuthInfo, eccPublicKeyBlob);
        }
        if (ResultCode.SAR_OK.value() == generateSignKeyWithServer) {
            // Once generated, the container is cooperative, and the key ID assigned on the device
            // is copied into serverAuthInfo so later server calls carry it.
            this.containerType = ContainerType.SM2_COOP;
            synchronized (this.application.device) {
                this.serverAuthInfo.setKeyID(this.application.device.coreLib.GetSignKeyID(this.containerHandle));
            }
        }
        return ResultMapper.fromValue(ResultCode.class, generateSignKeyWithServer);
    }

    @Override
    public ResultCode SKF_GenRSAKeyPair(final int bits, @NonNull final RSAPublicKeyBlob rsaPublicKeyBlob) {
        // RSA key generation is not offered; the code is returned without checking whether the
        // container is open.
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(@NonNull final String pin, @NonNull final Algorithm algo, @NonNull final ECCPublicKeyBlob pubKey, @NonNull final ECCPublicKeyBlob tmpPubKey, @NonNull final ECCPublicKeyBlob targetPubKey, @NonNull final byte[] id, @NonNull final byte[] sponsorId) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        if (!ParamValidator.isValidPin(pin)) {
            throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
        }
        if (pubKey == null || tmpPubKey == null || targetPubKey == null || id == null || sponsorId == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        }
        // Both IDs may be at most 32 bytes; for example a 33-byte sponsorId gives
        // SAR_INDATALENERR.
        if (id.length > 32 || sponsorId.length > 32) {
            throw new SecureCoreException(ResultCode.SAR_INDATALENERR.value());
        }
        // targetPubKey is only checked for null, while the two keys of this side must also pass
        // isValid.
        if (!pubKey.isValid() || !tmpPubKey.isValid()) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        int generateAgreementDataAndKeyWithECC;
        synchronized (this.application.device) {
            if (this.sessionKeys.size() < 16) {
                // The data key is loaded only after the session-key limit check, so a full
                // container never uses the PIN.
                final int ensuredDataKey = this.ensureDataKey(this.containerHandle, pin);
                if (ResultCode.SAR_OK.value() != ensuredDataKey) {
                    throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
                }
                final Handle handle = new Handle();
                generateAgreementDataAndKeyWithECC = this.application.device.coreLib.GenerateAgreementDataAndKeyWithECC(this.containerHandle, algo.value(), pubKey, tmpPubKey, targetPubKey, id, sponsorId, handle);
                // The data key is erased as soon as the agreement call returns, before its result
                // is checked.
                this.application.device.coreLib.EraseDataEncryptionKey(this.containerHandle);
                if (generateAgreementDataAndKeyWithECC == ResultCode.SAR_OK.value()) {
                    // The resulting session key is tracked like any other and counts toward the
                    // 16-key limit.
                    final SessionKey sessionKey = new SessionKey(this, this, handle.getHandle());
                    this.sessionKeys.add(sessionKey);
                    return sessionKey;
                }
            }
            else {
                throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
            }
        }
        throw new SecureCoreException(generateAgreementDataAndKeyWithECC);
    }

    @Override
    public ILocalAgreement SKF_GenerateAgreementDataWithECC(@NonNull final Algorithm algo, @NonNull final ECCPublicKeyBlob eccPublicKeyBlob, @NonNull final byte[] id) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        // Unlike the call above, no PIN or data key is needed; only this side's public key and ID
        // are sent.
        if (eccPublicKeyBlob == null || id == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        }
        if (id.length > 32) {
            throw new SecureCoreException(ResultCode.SAR_INDATALENERR.value());
        }
        final Handle handle = new Handle();
        int generateAgreementDataWithECC;
        synchronized (this.application.device) {
            // The limit applies to agreements, not to session keys, so up to 16 of each can be
            // open at once.
            if (this.agreements.size() < 16) {
                generateAgreementDataWithECC = this.application.device.coreLib.GenerateAgreementDataWithECC(this.containerHandle, algo.value(), eccPublicKeyBlob, id, handle);
                if (generateAgreementDataWithECC == ResultCode.SAR_OK.value()) {
                    // The ECCAgreement keeps the device handle; its later completion is done
                    // through that object, not this container.
                    final ECCAgreement agreement = new ECCAgreement(this, this, handle.getHandle());
                    this.agreements.add(agreement);
                    return agreement;
                }
            }
            else {
                throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
            }
        }
        throw new SecureCoreException(generateAgreementDataWithECC);
    }

    @Override
    public ContainerType SKF_GetContainerType() {
        // Returns the cached type without a native call and without checking whether the container
        // is open.
        return this.containerType;
    }

    @Override
    public ResultCode SKF_GetFileInfo(@NonNull final String fileName, @NonNull final FileAttribute fileAttribute) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidFileName(fileName)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (fileAttribute == null) {
            return ResultCode.SAR_OBJERR;
        }
        int fileInfo;
        synchronized (this.application.device) {
            // The device fills fileAttribute in place; the return value only tells whether it did.
            fileInfo = this.application.device.coreLib.GetFileInfo(this.containerHandle, fileName, fileAttribute);
        }
        return ResultMapper.fromValue(ResultCode.class, fileInfo);
    }

    @Override
    public ResultCode SKF_ImportCertificate(final boolean signFlag, @NonNull final byte[] certificate) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (certificate == null) {
            return ResultCode.SAR_OBJERR;
        }
        int importCertificate;
        synchronized (this.application.device) {
            // The certificate bytes are passed to the device without further checks; signFlag
            // chooses the signing or encryption slot.
            importCertificate = this.application.device.coreLib.ImportCertificate(this.containerHandle, signFlag, certificate);
        }
        return ResultMapper.fromValue(ResultCode.class, importCertificate);
    }

    @Override
    public ResultCode SKF_ImportECCKeyPair(@NonNull final String pin, @NonNull final EnvelopedKeyBlob envelopedKeyBlob) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        if (envelopedKeyBlob == null) {
            return ResultCode.SAR_OBJERR;
        }
        if (!envelopedKeyBlob.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        int importECCKeyPairWithSessionKey;
        synchronized (this.application.device) {
            // The data key must be loaded first; if it cannot be, the method returns
            // SAR_DATAKEYERR and nothing needs erasing.
            final int ensuredDataKey = this.ensureDataKey(this.containerHandle, pin);
            if (ResultCode.SAR_OK.value() != ensuredDataKey) {
                return ResultCode.SAR_DATAKEYERR;
            }
            if (ContainerType.SM2_COOP == this.containerType) {
                final CoreLib coreLib = this.application.device.coreLib;
                final int containerHandle = this.containerHandle;
                final ServerAuthInfo serverAuthInfo = this.serverAuthInfo;
                // Importing needs the signing key pair, since that key decrypts the envelope's
                // cipher blob; without it the result is SAR_KEYNOTFOUNDERR.
                final int checkKeyPairExistence = coreLib.CheckKeyPairExistence(containerHandle, true);
                if (checkKeyPairExistence != 0) {
                    importECCKeyPairWithSessionKey = ResultCode.SAR_KEYNOTFOUNDERR.value();
                }
                else {
                    final ByteArray byteArray = new ByteArray();
                    // For a cooperative container, the wrapped symmetric key inside the envelope
                    // is decrypted with the server's help using the PIN.
                    final int sm2CoDecryptWithServer = coreLib.sm2CoDecryptWithServer(containerHandle, pin, serverAuthInfo, envelopedKeyBlob.getECCCipherBlob(), byteArray);
                    if (sm2CoDecryptWithServer == 0) {
                        // The decrypted bytes are the symmetric key that
                        // ImportECCKeyPairWithSessionKey uses to unwrap the enveloped key pair.
                        importECCKeyPairWithSessionKey = coreLib.ImportECCKeyPairWithSessionKey(containerHandle, envelopedKeyBlob, byteArray.getByteArray());
                    }
                    else {
                        // Any decryption failure is reported as SAR_DECRYPTERR instead of the
                        // device's code.
                        importECCKeyPairWithSessionKey = ResultCode.SAR_DECRYPTERR.value();
                    }
                }
            }
            else {
                final CoreLib coreLib = this.application.device.coreLib;
                final int containerHandle = this.containerHandle;
                final int checkKeyPairExistence = coreLib.CheckKeyPairExistence(containerHandle, true);
                if (checkKeyPairExistence != 0) {
                    importECCKeyPairWithSessionKey = ResultCode.SAR_KEYNOTFOUNDERR.value();
                }
                else {
                    final ByteArray byteArray = new ByteArray();
                    // A non-cooperative container decrypts the envelope's cipher blob on the
                    // device with its signing key pair.
                    final int eccDecryptBySignKeyPair = coreLib.ECCDecryptBySignKeyPair(containerHandle, pin, envelopedKeyBlob.getECCCipherBlob(), byteArray);
                    if (eccDecryptBySignKeyPair == 0) {
                        importECCKeyPairWithSessionKey = coreLib.ImportECCKeyPairWithSessionKey(containerHandle, envelopedKeyBlob, byteArray.getByteArray());
                    }
                    else {
                        importECCKeyPairWithSessionKey = ResultCode.SAR_DECRYPTERR.value();
                    }
                }
            }
            // Reached on every path once the data key was loaded, so the key is erased whether the
            // import worked or not.
            this.application.device.coreLib.EraseDataEncryptionKey(this.containerHandle);
        }
        return ResultMapper.fromValue(ResultCode.class, importECCKeyPairWithSessionKey);
    }

    @Override
    public ResultCode SKF_ImportRSAKeyPair(@NonNull final Algorithm algorithm, @NonNull final byte[] wrappedKey, @NonNull final byte[] encryptedData) {
        // RSA key import is not offered; the code is returned without any check.
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ISessionKey SKF_ImportSessionKey(@NonNull final String pin, @NonNull final Algorithm algo, @NonNull final byte[] wrappedKey) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        if (!ParamValidator.isValidPin(pin)) {
            throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
        }
        if (wrappedKey == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        }
        // The wrapped key must be exactly SM2_ENCRYPTED_SM4_KEY_LENGTH bytes; any other size is
        // refused before the PIN is used.
        if (Algorithm.SM2_ENCRYPTED_SM4_KEY_LENGTH != wrappedKey.length) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        int importSessionKey;
        synchronized (this.application.device) {
            // The limit is checked before the data key is loaded, so at 16 open session keys the
            // PIN is never used.
            if (this.sessionKeys.size() < 16) {
                final int ensuredDataKey = this.ensureDataKey(this.containerHandle, pin);
                if (ResultCode.SAR_OK.value() != ensuredDataKey) {
                    throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
                }
                final Handle handle = new Handle();
                importSessionKey = this.application.device.coreLib.ImportSessionKey(this.containerHandle, algo.value(), wrappedKey, handle);
                // The data key is erased right after the import call, before its result is looked
                // at.
                this.application.device.coreLib.EraseDataEncryptionKey(this.containerHandle);
                if (importSessionKey == ResultCode.SAR_OK.value()) {
                    final SessionKey sessionKey = new SessionKey(this, this, handle.getHandle());
                    this.sessionKeys.add(sessionKey);
                    return sessionKey;
                }
            }
            else {
                throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
            }
        }
        throw new SecureCoreException(importSessionKey);
    }

    @Override
    public ISessionKey SKF_RSAExportSessionKey(@NonNull final Algorithm algorithm, @NonNull final RSAPublicKeyBlob rsaPublicKeyBlob, @NonNull final byte[] data) throws SecureCoreException {
        // RSA session-key export always throws SAR_NOTSUPPORTYETERR, even on a closed container.
        throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR.value());
    }

    @Override
    public byte[] SKF_RSASignData(@NonNull final byte[] data) throws SecureCoreException {
        // RSA signing always throws SAR_NOTSUPPORTYETERR.
        throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR.value());
    }

    @Override
    public byte[] SKF_ReadFile(@NonNull final String pin, @NonNull final String fileName, final int offset, final int size) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        if (!ParamValidator.isValidPin(pin)) {
            throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
        }
        if (!ParamValidator.isValidFileName(fileName)) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        // offset must be zero or more and size at least 1; for example offset 0 with size 16 asks
        // for the first 16 bytes.
        if (offset < 0) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        if (size <= 0) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        final ByteArray byteArray = new ByteArray();
        int read;
        synchronized (this.application.device) {
            // Reading needs the data encryption key, so the PIN is used to load it first.
            final int ensuredDataKey = this.ensureDataKey(this.containerHandle, pin);
            if (ResultCode.SAR_OK.value() != ensuredDataKey) {
                throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
            }
            read = this.application.device.coreLib.ReadFile(this.containerHandle, fileName, offset, size, byteArray);
            // The key is erased before the read result is checked, so it is not left loaded when
            // the read fails.
            this.application.device.coreLib.EraseDataEncryptionKey(this.containerHandle);
        }
        if (ResultCode.SAR_OK.value() != read) {
            throw new SecureCoreException(read);
        }
        return byteArray.getByteArray();
    }

    @Override
    public ResultCode SKF_WriteFile(@NonNull final String pin, @NonNull final String fileName, final int offset, @NonNull final byte[] data, final int size) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        if (!ParamValidator.isValidFileName(fileName)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (data == null) {
            return ResultCode.SAR_OBJERR;
        }
        if (offset < 0) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        // size may not exceed data.length; for example 10 bytes of data with size 12 is refused,
        // while size 8 writes only the first 8 bytes.
        if (size <= 0 || data.length < size) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        int writeFile;
        synchronized (this.application.device) {
            // Writing, like reading, needs the data encryption key; without it the method returns
            // SAR_DATAKEYERR.
            final int ensuredDataKey = this.ensureDataKey(this.containerHandle, pin);
            if (ResultCode.SAR_OK.value() != ensuredDataKey) {
                return ResultCode.SAR_DATAKEYERR;
            }
            writeFile = this.application.device.coreLib.WriteFile(this.containerHandle, fileName, offset, data, size);
            // The key is erased before the write result is mapped, whatever that result is.
            this.application.device.coreLib.EraseDataEncryptionKey(this.containerHandle);
        }
        return ResultMapper.fromValue(ResultCode.class, writeFile);
    }

    @Override
    public byte[] backupSignKey() throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        // Only a local container can be backed up this way; any other type throws
        // SAR_CONTAINERTYPEERR.
        if (ContainerType.SM2_LOCAL == this.containerType) {
            final ByteArray byteArray = new ByteArray();
            int backupSignKeyData;
            synchronized (this.application.device) {
                // No PIN is needed; the device returns the backup bytes for the signing key.
                backupSignKeyData = this.application.device.coreLib.BackupSignKeyData(this.containerHandle, byteArray);
            }
            if (ResultCode.SAR_OK.value() == backupSignKeyData) {
                return byteArray.getByteArray();
            }
            throw new SecureCoreException(backupSignKeyData);
        }
        throw new SecureCoreException(ResultCode.SAR_CONTAINERTYPEERR.value());
    }

    @NonNull
    @Override
    public ResultCode changeSignKeyPIN(@NonNull final String oldPin, @NonNull final String newPin) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidPin(oldPin)) {
            return ResultCode.SAR_PININVALID;
        }
        if (!ParamValidator.isValidPin(newPin)) {
            return ResultCode.SAR_PININVALID;
        }
        // Only SM2 containers have a signing-key PIN; NoKey and RSA give SAR_KEYNOTFOUNDERR.
        if (ContainerType.NoKey == this.containerType || ContainerType.RSA == this.containerType) {
            return ResultCode.SAR_KEYNOTFOUNDERR;
        }
        int changeSignKeyPIN;
        synchronized (this.application.device) {
            if (ContainerType.SM2_LOCAL == this.containerType) {
                // A local container verifies the old PIN on the device first, and the change runs
                // only when that check returns SAR_OK.
                changeSignKeyPIN = this.application.device.coreLib.VerifySignKeyPIN(this.containerHandle, oldPin);
                if (ResultCode.SAR_OK.value() == changeSignKeyPIN) {
                    changeSignKeyPIN = this.application.device.coreLib.ChangeSignKeyPIN(this.containerHandle, oldPin, newPin);
                }
            }
            else {
                final CoreLib coreLib = this.application.device.coreLib;
                final int containerHandle = this.containerHandle;
                final ServerAuthInfo serverAuthInfo = this.serverAuthInfo;
                // The old PIN is checked by encrypting a probe value and decrypting it with the server.
                final byte[] probe = { 1, 2, 3 };
                final ByteArray publicKeyData = new ByteArray();
                final int exportPublicKey = coreLib.ExportPublicKey(containerHandle, true, publicKeyData);
                ResultCode code;
                // Failure to export the signing public key ends the check with SAR_FAIL.
                if (ResultCode.SAR_OK.value() != exportPublicKey) {
                    code = ResultCode.SAR_FAIL;
                }
                else {
                    final ECCPublicKeyBlob eccPublicKeyBlob = new ECCPublicKeyBlob();
                    // The exported bytes are parsed into a blob so ExtECCEncrypt can use them as
                    // the encryption key.
                    eccPublicKeyBlob.readFromByteArray(publicKeyData.getByteArray());
                    final ECCCipherBlob eccCipherBlob = new ECCCipherBlob();
                    final int extECCEncrypt = coreLib.ExtECCEncrypt(eccPublicKeyBlob, probe, eccCipherBlob);
                    if (ResultCode.SAR_OK.value() != extECCEncrypt) {
                        code = ResultCode.SAR_FAIL;
                    }
                    else {
                        final ByteArray decryptedProbe = new ByteArray();
                        final int sm2CoDecryptWithServer = coreLib.sm2CoDecryptWithServer(containerHandle, oldPin, serverAuthInfo, eccCipherBlob, decryptedProbe);
                        // If the server decryption fails outright, the result is SAR_FAIL rather
                        // than a PIN error.
                        if (ResultCode.SAR_OK.value() != sm2CoDecryptWithServer) {
                            code = ResultCode.SAR_FAIL;
                        }
                        else {
                            // Decryption that works but yields bytes other than the probe means
                            // the old PIN is wrong, so SAR_PININCORRECT is returned; equal bytes
                            // give SAR_OK.
                            code = !Arrays.equals(decryptedProbe.getByteArray(), probe) ? ResultCode.SAR_PININCORRECT
                                    : ResultCode.SAR_OK;
                        }
                    }
                }
                changeSignKeyPIN = code.value();
                if (ResultCode.SAR_OK.value() == changeSignKeyPIN) {
                    // The server-side PIN change runs only once the probe round trip has
                    // succeeded.
                    changeSignKeyPIN = this.application.device.coreLib.changeSignKeyPINWithServer(this.containerHandle, oldPin, newPin, this.serverAuthInfo);
                }
            }
        }
        return ResultMapper.fromValue(ResultCode.class, changeSignKeyPIN);
    }

    @Override
    public byte[] decryptBySignKey(@NonNull final String pin, @NonNull final ECCCipherBlob eccCipherBlob) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        if (!ParamValidator.isValidPin(pin)) {
            throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
        }
        if (eccCipherBlob == null) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
        }
        if (!eccCipherBlob.isValid()) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        final ByteArray byteArray = new ByteArray();
        int sm2CoDecryptWithServer;
        synchronized (this.application.device) {
            // A cooperative key decrypts with the server's help; every other type uses the signing
            // key pair on the device.
            if (ContainerType.SM2_COOP == this.containerType) {
                sm2CoDecryptWithServer = this.application.device.coreLib.sm2CoDecryptWithServer(this.containerHandle, pin, this.serverAuthInfo, eccCipherBlob, byteArray);
            }
            else {
                sm2CoDecryptWithServer = this.application.device.coreLib.ECCDecryptBySignKeyPair(this.containerHandle, pin, eccCipherBlob, byteArray);
            }
        }
        // The device code is thrown on failure; on success only the plaintext bytes are returned.
        if (ResultCode.SAR_OK.value() != sm2CoDecryptWithServer) {
            throw new SecureCoreException(sm2CoDecryptWithServer);
        }
        return byteArray.getByteArray();
    }

    @NonNull
    @Override
    public String getSignKeyID() {
        // Returns an empty string rather than throwing when the container is closed.
        if (!this.isOpened()) {
            return "";
        }
        // Only cooperative containers have a server key ID, so every other type also gets an empty
        // string.
        if (this.containerType != ContainerType.SM2_COOP) {
            return "";
        }
        synchronized (this.application.device) {
            return this.application.device.coreLib.GetSignKeyID(this.containerHandle);
        }
    }

    @Override
    public byte[] getSignKeyPINInfoCipher() throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        final ByteArray byteArray = new ByteArray();
        int backupSignKeyWithServer;
        synchronized (this.application.device) {
            // Asks the server-assisted backup to produce the PIN information cipher from
            // serverAuthInfo; no PIN is needed and the container type is not checked.
            backupSignKeyWithServer = this.application.device.coreLib.backupSignKeyWithServer(this.containerHandle, this.serverAuthInfo, byteArray);
        }
        if (ResultCode.SAR_OK.value() != backupSignKeyWithServer) {
            throw new SecureCoreException(backupSignKeyWithServer);
        }
        return byteArray.getByteArray();
    }

    @Override
    public ResultCode resetSignKeyPIN(@NonNull final byte[] pinInfo, @NonNull final String newPin) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        // pinInfo is only checked for null; its contents are passed to the device unchanged.
        if (pinInfo == null || newPin == null) {
            return ResultCode.SAR_OBJERR;
        }
        if (!ParamValidator.isValidPin(newPin)) {
            return ResultCode.SAR_PININVALID;
        }
        int resetSignKeyPINWithServer;
        synchronized (this.application.device) {
            // The new PIN is set with the server's help through serverAuthInfo; the cached
            // container type is not changed.
            resetSignKeyPINWithServer = this.application.device.coreLib.resetSignKeyPINWithServer(this.containerHandle, this.serverAuthInfo, pinInfo, newPin);
        }
        return ResultMapper.fromValue(ResultCode.class, resetSignKeyPINWithServer);
    }

    @NonNull
    @Override
    public ResultCode restoreSignKey(@NonNull final String pin, @NonNull final String keyID) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        // The key ID must be 1 to 32 ASCII letters or digits: "abc123" passes, while "abc-1" or a
        // 33-character ID gives SAR_INVALIDPARAMERR.
        if (keyID == null || keyID.equals("") || !Pattern.compile("(^[a-z0-9A-Z]{1,32}$)").matcher(keyID).matches()) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        // The key ID is set before the call, because the server restore uses it to find the key.
        // Unlike the byte-array overload, this one does not require the container to be empty
        // first. A failed restore puts the previous key ID back.
        String previousKeyID = this.serverAuthInfo.getKeyID();
        this.serverAuthInfo.setKeyID(keyID);
        int restoreSignKeyDataWithServer;
        synchronized (this.application.device) {
            restoreSignKeyDataWithServer = this.application.device.coreLib.restoreSignKeyDataWithServer(this.containerHandle, pin, this.serverAuthInfo);
        }
        if (ResultCode.SAR_OK.value() == restoreSignKeyDataWithServer) {
            this.serverAuthInfo.setKeyID(keyID);
            synchronized (this.application.device) {
                // After a successful restore, the device's stored server details are read back so
                // serverAuthInfo matches what the device now holds.
                this.application.device.coreLib.GetServerAuthInfo(this.containerHandle, this.serverAuthInfo);
            }
            // The container is now cooperative, whatever type it had before.
            this.containerType = ContainerType.SM2_COOP;
        } else {
            this.serverAuthInfo.setKeyID(previousKeyID);
        }
        return ResultMapper.fromValue(ResultCode.class, restoreSignKeyDataWithServer);
    }

    @Override
    public ResultCode restoreSignKey(@NonNull final String pin, @NonNull final byte[] keyData) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (!ParamValidator.isValidPin(pin)) {
            return ResultCode.SAR_PININVALID;
        }
        // Restoring from backup bytes requires an empty container; any existing key gives
        // SAR_KEYALREADYEXISTS.
        if (ContainerType.NoKey != this.containerType) {
            return ResultCode.SAR_KEYALREADYEXISTS;
        }
        int restoreSignKeyData;
        synchronized (this.application.device) {
            restoreSignKeyData = this.application.device.coreLib.RestoreSignKeyData(this.containerHandle, pin, keyData);
        }
        if (ResultCode.SAR_OK.value() == restoreSignKeyData) {
            // A successful restore makes this a local SM2 container, the type that backupSignKey
            // accepts.
            this.containerType = ContainerType.SM2_LOCAL;
        }
        return ResultMapper.fromValue(ResultCode.class, restoreSignKeyData);
    }

    @Override
    public ResultCode setServerAuthInfo(@NonNull final String appID, @NonNull final String appSecret, @NonNull final List list) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (appID == null || appSecret == null || list == null) {
            return ResultCode.SAR_OBJERR;
        }
        if (!ParamValidator.isValidAppId(appID)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (!ParamValidator.isValidAppSecret(appSecret)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (list.size() == 0) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        String servers = "";
        // Builds one string of "ip:port" pairs separated by commas: two servers A on port 1 and B
        // on port 2 give "A:1,B:2," before trimming.
        for (int i = 0; i < list.size(); ++i) {
            final ServerInfo serverInfo = (ServerInfo)list.get(i);
            servers = servers + serverInfo.getIP() + ":" + serverInfo.getPort() + ",";
        }
        // The last comma is dropped, so the example becomes "A:1,B:2"; the check skips the trim
        // when the string is empty.
        if (servers.length() > 0) {
            servers = servers.substring(0, servers.length() - 1);
        }
        int setServerAuthInfo;
        synchronized (this.application.device) {
            setServerAuthInfo = this.application.device.coreLib.SetServerAuthInfo(this.containerHandle, appID, appSecret, servers);
        }
        // The in-memory serverAuthInfo is updated only after the device accepted the values, so it
        // matches the device's stored settings.
        if (ResultCode.SAR_OK.value() == setServerAuthInfo) {
            this.serverAuthInfo.setAppID(appID);
            this.serverAuthInfo.setAppSecret(appSecret);
            this.serverAuthInfo.setServerList(list);
        }
        return ResultMapper.fromValue(ResultCode.class, setServerAuthInfo);
    }
}
