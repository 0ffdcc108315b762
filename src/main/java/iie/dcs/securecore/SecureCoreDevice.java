/*
 * A single process-wide local device that forwards work to the native CoreLib. Initialize records
 * the calling package name and device id, starts the native layer and sets initialized; create,
 * open, delete and enumerate of applications refuse to run until it has. Application names are
 * stored as packageName + "/" + name, so each package works in its own namespace. Open
 * applications and digest objects are kept in two lists, capped at 16 each and guarded by
 * synchronized(this); SKF_DisconnectDev closes everything in them and clears initialized. Verify,
 * encrypt, random, key-pair and SM2 decrypt calls check their inputs and make one native call
 * while holding that lock. Several SKF methods are not supported and just return or throw
 * SAR_NOTSUPPORTYETERR.
 */
package iie.dcs.securecore;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import iie.dcs.securecore.util.ResultMapper;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCKeyPairBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.DeviceInfo;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.utils.ParamValidator;

import java.util.ArrayList;
import java.util.List;

public class SecureCoreDevice extends ContainerBase implements ILocalDevice {
    /**
     * Holds the single device object; getInstance creates it lazily on first use.
     */
    private static ILocalDevice instance = null;
    /**
     * packageName is cut to its last 64 characters so the prefix stays within this length.
     */
    private static final int maxNameLength = 64;
    /**
     * Used twice: as the largest id allowed in SKF_DigestInit and as the exact digest length
     * SKF_ECCVerify requires.
     */
    private static final int hashLength = 32;
    /**
     * Applied separately to applications and hashes, so up to 16 of each may be open at once.
     */
    private static final int maxOpenedObjects = 16;
    /**
     * Static and set by Initialize; every application name passed to the native layer is prefixed
     * with it.
     */
    private static String packageName = "";
    /**
     * Filled by Initialize as ANDROID_ID + ":" + Build.SERIAL.
     */
    static String deviceId = "";
    CoreLib coreLib = null;
    /**
     * SKF_DisconnectDev empties these by closing their first element again and again, so a close
     * must remove the object from its list or that loop never ends.
     */
    List applications = new ArrayList();
    List hashes = new ArrayList();
    /**
     * Set only after native init and the directory check both succeed; create, open, delete and
     * enumerate of applications check it.
     */
    private boolean initialized = false;

    ///////////////////////////////////////////////////////////
    // Constructors
    private SecureCoreDevice() {
        // The device is the root object: no parent, handle 0 and the name "SC-LOC".
        super(null, 0, "SC-LOC");
        kind = DataKind.Device;
        coreLib = CoreLib.getInstance();
    }

    @NonNull
    public static synchronized ILocalDevice getInstance() {
        // The method is static synchronized, so two threads calling at once cannot build two
        // instances.
        if (instance == null) {
            instance = new SecureCoreDevice();
        }
        return instance;
    }

    ///////////////////////////////////////////////////////////
    // SecureCore Native API
    @Override
    public ResultCode SKF_ChangeDevAuthKey(@NonNull byte[] pbKeyValue) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ResultCode SKF_SetLabel(@NonNull String szLabel) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ResultCode Initialize(@NonNull Context context)
    {
        // A second call returns OK at once, without reading the context again or re-running native
        // init.
        if(initialized) return ResultCode.SAR_OK;

        if(null == context) return ResultCode.SAR_OBJERR;

        // 应用路径
        String path = context.getFilesDir().getPath();

        // 下载路径
        String strSDDir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;

        deviceId = (Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + ":" + android.os.Build.SERIAL);

        packageName = context.getApplicationInfo().packageName;
        // For example, a 70-character package name keeps its last 64 characters and drops the
        // first 6.
        if(packageName.length() > maxNameLength) {
            packageName = packageName.substring(packageName.length() - maxNameLength);
        }

        // If either native step fails, initialized stays false and SAR_NOTINITIALIZEERR is
        // returned, so a later call tries the whole setup again.
        synchronized (this) {
            int result = coreLib.InitializeJNI(path, strSDDir);
            if(ResultCode.SAR_OK.value() != result) {
                return ResultCode.SAR_NOTINITIALIZEERR;
            }

            result = coreLib.CheckCallingAppDirectory(packageName);
            if(ResultCode.SAR_OK.value() != result) {
                return ResultCode.SAR_NOTINITIALIZEERR;
            }

            initialized=true;
        }

        return ResultCode.SAR_OK;
    }

    @Override
    public ILocalApplication SKF_CreateApplication(@NonNull String szAppName) throws SecureCoreException {
        if(!initialized) throw new SecureCoreException(ResultCode.SAR_NOTINITIALIZEERR.value());

        ILocalApplication application = null;
        // Starts as SAR_INVALIDPARAMERR so an invalid name falls straight through to the final
        // throw with that code.
        int result = ResultCode.SAR_INVALIDPARAMERR.value();

        // 验证参数
        if (ParamValidator.isValidName(szAppName))
        {
            synchronized (this) {
                if (applications.size() < maxOpenedObjects) {
                    // The package directory is checked again on every create, not only during
                    // Initialize.
                    result = coreLib.CheckCallingAppDirectory(packageName);
                    if (ResultCode.SAR_OK.value() == result){
                        // 创建应用句柄
                        Handle appHandle = new Handle();
                        // For example, package "a.b" and name "x" give "a.b/x"; the Application
                        // object keeps this full name.
                        String appName = packageName + "/" + szAppName;
                        result = coreLib.CreateApplication(appName, "123456", 10, "123456", 10, 0, appHandle);
                        if (ResultCode.SAR_OK.value() == result) {
                            application = new Application(this, this, appHandle.getHandle(), appName);
                            applications.add(application);
                            return application;
                        }
                    }
                } else {
                    result = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                }
            }
        }

        throw new SecureCoreException(result);
    }

    @Override
    public ResultCode SKF_DeleteApplication(@NonNull String szAppName) {
        if(!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        // 验证参数
        if(!ParamValidator.isValidName(szAppName)) return ResultCode.SAR_INVALIDPARAMERR;

        int result = ResultCode.SAR_OK.value();
        synchronized (this) {
            // The scoped name is checked against the open applications; deleting one that is still
            // open returns SAR_APPLICATIONALREADYOPENED without calling native code.
            szAppName = packageName + "/" + szAppName;
            List<ILocalApplication> list = applications;
            for (ILocalApplication app : list) {
                if(app.getName().equals(szAppName)) {
                    return ResultCode.SAR_APPLICATIONALREADYOPENED;
                }
            }

            result = coreLib.CheckCallingAppDirectory(packageName);
            if(ResultCode.SAR_OK.value() == result) {
                result = coreLib.DeleteApplication(szAppName);
            }
        }

        return ResultMapper.fromValue(ResultCode.class, result);
    }

    @Override
    public ResultCode SKF_DevAuth(@NonNull byte[] pbAuthData) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public IHash SKF_DigestInit(@NonNull Algorithm algId, @Nullable ECCPublicKeyBlob publicKey, @Nullable byte[] id) throws SecureCoreException {
        int result = ResultCode.SAR_INVALIDPARAMERR.value();

        // 验证参数
        if((null != id) && (!ECCPublicKeyBlob.isValid(publicKey)))
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());

        // An id longer than 32 bytes is rejected; for example, 33 bytes gives SAR_INVALIDPARAMERR.
        if(null != id && hashLength < id.length) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }

        Handle outHandle = new Handle();
        synchronized (this) {
            if(hashes.size() < maxOpenedObjects) {
                // 摘要初始化
                result = coreLib.DigestInit(algId.value(), publicKey, id, outHandle);
                if(ResultCode.SAR_OK.value() == result) {
                    // The new Hash is counted toward the limit by adding it to hashes; closing it
                    // is expected to remove it.
                    IHash hash = new Hash(this, this, outHandle.getHandle());
                    hashes.add(hash);
                    return hash;
                }
            } else {
                result = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
            }
        }

        throw new SecureCoreException(result);
    }

    @Override
    public ResultCode SKF_DisconnectDev() {
        synchronized (this) {
            // Digests are closed before applications, always taking index 0 until each list is
            // empty.
            while(hashes.size() > 0) {
                IHash next = (IHash) hashes.get(0);
                next.SKF_CloseHandle();
            }

            while(applications.size() > 0) {
                ILocalApplication application = (ILocalApplication) applications.get(0);
                application.SKF_CloseApplication();
            }

            // Only the flag is cleared; the singleton and native library stay, and a new
            // Initialize call runs native setup again.
            initialized = false;
        }

        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode SKF_ECCHashAndVerify(@NonNull ECCPublicKeyBlob pECCPubKeyBlob, @NonNull byte[] pucPlainText, @NonNull ECCSignatureBlob pECCSignatureBlob) {
        // 验证参数
        if(null == pECCPubKeyBlob || null == pucPlainText || null == pECCSignatureBlob) {
            return ResultCode.SAR_OBJERR;
        } else if(!pECCPubKeyBlob.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR;
        } else if(!pECCSignatureBlob.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        int result;
        synchronized (this) {
            // ECC Hash 验证签名
            result = coreLib.ECCHashAndVerify(pECCPubKeyBlob, pucPlainText, pECCSignatureBlob);
        }

        return ResultMapper.fromValue(ResultCode.class, result);
    }

    @Override
    public ResultCode SKF_ECCVerify(@NonNull ECCPublicKeyBlob pECCPubKeyBlob, @NonNull byte[] pucData, @NonNull ECCSignatureBlob pECCSignatureBlob) {
        if(null == pECCPubKeyBlob || null == pucData || null == pECCSignatureBlob) {
            return ResultCode.SAR_OBJERR;
        } else if(!pECCPubKeyBlob.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR;
        } else if(!pECCSignatureBlob.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR;
        } else if(hashLength != pucData.length) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        int result;
        synchronized (this) {
            // ECC 验证签名
            result = coreLib.ECCVerify(pECCPubKeyBlob, pucData, pECCSignatureBlob);
        }

        return ResultMapper.fromValue(ResultCode.class, result);
    }

    @Override
    public ResultCode SKF_EnumApplication(@NonNull List listApplication) {
        if(!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        if(null == listApplication) return ResultCode.SAR_OBJERR;

        int result;
        synchronized (this) {
            result = coreLib.CheckCallingAppDirectory(packageName);
            if(ResultCode.SAR_OK.value() == result) {
                // The caller's list is cleared only after the directory check passes; on failure
                // it keeps its old contents.
                listApplication.clear();
                result = coreLib.EnumApplications(packageName, listApplication);
            }
        }

        return ResultMapper.fromValue(ResultCode.class, result);
    }

    @Override
    public ResultCode SKF_ExtECCEncrypt(@NonNull ECCPublicKeyBlob pECCEncBlob, @NonNull byte[] pucPlainText, @NonNull ECCCipherBlob pECCCipherBlob) {
        if(null == pECCEncBlob || null == pucPlainText || null == pECCCipherBlob) {
            return ResultCode.SAR_OBJERR;
        } else if(!pECCEncBlob.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        int result;
        synchronized (this) {
            // The native call fills pECCCipherBlob from the plaintext, which is not length-checked
            // here.
            result = coreLib.ExtECCEncrypt(pECCEncBlob, pucPlainText, pECCCipherBlob);
        }

        return ResultMapper.fromValue(ResultCode.class, result);
    }

    @Override
    public byte[] SKF_GenRandom(int uiRandomLen) {
        // Zero or negative lengths return an empty array rather than null, so null only ever
        // signals a native failure.
        if(uiRandomLen <= 0) {
            return new byte[0];
        }

        byte[] data = new byte[uiRandomLen];
        int result;
        synchronized (this){
            result = coreLib.GenRandom(data);
        }

        // A native error gives null, not an unfilled buffer.
        return (ResultCode.SAR_OK.value() == result) ? data : null;
    }

    @Override
    @NonNull
    public DeviceInfo SKF_GetDevInfo() {
        // Returns a new default DeviceInfo each time; nothing is read from the native layer.
        return new DeviceInfo();
    }

    @Override
    public ResultCode SKF_LockDev(int timeOut) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ILocalApplication SKF_OpenApplication(@NonNull String szAppName) throws SecureCoreException {
        if(!initialized) throw new SecureCoreException(ResultCode.SAR_NOTINITIALIZEERR.value());

        // 验证参数
        if(!ParamValidator.isValidName(szAppName)) throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());

        int result = ResultCode.SAR_OK.value();
        synchronized (this) {
            // The limit is checked before duplicates, so with 16 open applications even an
            // already-open name reports SAR_MAXOPENEDCIPHEROBJCOUNT.
            if (applications.size() < maxOpenedObjects) {
                szAppName = packageName + "/" + szAppName;
                List<ILocalApplication> list = applications;
                for (ILocalApplication app : list) {
                    if(app.getName().equals(szAppName)) {
                        // Throwing here leaves the synchronized block and releases the lock.
                        throw new SecureCoreException(ResultCode.SAR_APPLICATIONALREADYOPENED.value());
                    }
                }

                result = coreLib.CheckCallingAppDirectory(packageName);
                if (ResultCode.SAR_OK.value() == result){
                    // 打开应用句柄
                    Handle appHandle = new Handle();
                    String szName = szAppName;
                    result = coreLib.OpenApplication(szName, appHandle);
                    if (ResultCode.SAR_OK.value() == result) {
                        ILocalApplication application = new Application(this, this, appHandle.getHandle(), szName);
                        applications.add(application);
                        return application;
                    }
                }
            } else {
                result = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
            }
        }

        throw new SecureCoreException(result);
    }

    @Override
    public ResultCode SKF_RSAVerify(@NonNull RSAPublicKeyBlob pRSAPubKeyBlob, @NonNull byte[] pbData, @NonNull byte[] pbSignature) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public byte[] SKF_Transmit(@NonNull byte[] pucCommand) throws SecureCoreException {
        throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR.value());
    }

    @Override
    public ResultCode SKF_UnlockDev() {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public boolean setAdminPublicKey(@NonNull ECCPublicKeyBlob pECCPublicKeyBlob) {
        // A null or invalid key returns false and changes nothing; a valid key is stored
        // statically on CoreLib, not on this object.
        if(null == pECCPublicKeyBlob || !pECCPublicKeyBlob.isValid()) {
            return false;
        }

        CoreLib.setPublicKey(pECCPublicKeyBlob);

        return true;
    }

    @Override
    public ECCKeyPairBlob generateECCKeyPair() throws SecureCoreException {
        // Both buffers are sized from Algorithm constants and filled in place by the native call.
        byte[] pucPublicKey = new byte[Algorithm.SM2_PUB_KEY_LENGTH];
        byte[] pucPrivateKey = new byte[Algorithm.SM2_PRI_KEY_LENGTH];
        int result;
        synchronized (this) {
            result = coreLib.GenerateECCKeyPair(pucPublicKey, pucPrivateKey);
        }

        if(ResultCode.SAR_OK.value() != result) {
            throw new SecureCoreException(result);
        }

        // The private key is stored as raw bytes, while the public key bytes are parsed into a
        // blob by readFromByteArray.
        ECCKeyPairBlob keyPairBlob = new ECCKeyPairBlob();
        keyPairBlob.setPrivateKey(pucPrivateKey);
        ECCPublicKeyBlob publicKeyBlob = new ECCPublicKeyBlob();
        publicKeyBlob.readFromByteArray(pucPublicKey);
        keyPairBlob.setPublicKey(publicKeyBlob);

        return keyPairBlob;
    }

    // SM2 解密
    @Override
    public byte[] SM2Decrypt(@NonNull byte[] pucPrivateKey, @NonNull byte[] pucEncryptedData) throws SecureCoreException {
        if(null == pucPrivateKey || null == pucEncryptedData)  throw new SecureCoreException(ResultCode.SAR_OBJERR.value());

        // The private key length must match SM2_PRI_KEY_LENGTH exactly.
        if(Algorithm.SM2_PRI_KEY_LENGTH != pucPrivateKey.length) throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());

        // Ciphertext must be strictly longer than MIN_SM2_CIPHER_BLOB_LENGTH; data of exactly that
        // length is rejected.
        if(Algorithm.MIN_SM2_CIPHER_BLOB_LENGTH >= pucEncryptedData.length) throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());

        ByteArray outData = new ByteArray();
        int result;
        synchronized (this) {
            result = coreLib.SM2Decrypt(pucPrivateKey, pucEncryptedData, outData);
        }

        if(ResultCode.SAR_OK.value() != result) throw new SecureCoreException(result);

        return outData.getByteArray();
    }

    @Override
    protected void finalize() throws Throwable  {
        // Native cleanup runs after the superclass finalizer, only when the garbage collector
        // finalizes this object.
        super.finalize();
        coreLib.Finalize();
    }
}
