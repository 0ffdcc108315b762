/*
 * Bridges Java to the native library "sc-lib" through one shared instance; most members are native
 * declarations for applications, containers, files, keys, digests, MACs and ciphers, each
 * returning an int result code. The Java methods run two-party computations with a server using
 * one pattern. A native initialize step produces local data and a session key, and the local data
 * is hex-encoded for a task run on a new thread. The caller blocks on a CountDownLatch until the
 * task fills in a result code and server data, and then a native integrate step finishes the work.
 * State shared between calls is the static publicKey, set by setPublicKey and read by
 * generateSignKeyWithServer, and the backup session written by backupSignKeyWithServer and read by
 * resetSignKeyPINWithServer, so a backup for the same container handle must come before a reset.
 */
package iie.dcs.securecore;

import androidx.annotation.NonNull;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.comm.KeyBackupRecord;
import iie.dcs.securecore.comm.ServerAuthInfo;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.Int;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Instances come only from getInstance, because the constructor is private; the one instance runs
 * native init when it is created.
 */
final class CoreLib {
    private static final String TAG = "SC-LIB";

    /**
     * Lazily created by getInstance under the class lock and then kept for the life of the
     * process.
     */
    private static CoreLib instance = null;

    /**
     * Shared by every caller; holds the serialized public key blob without its first byte. It
     * stays null until setPublicKey stores a value, and in that case generateSignKeyWithServer
     * passes null to the native local-part step.
     */
    private static byte[] publicKey = null;
    /**
     * Holds the most recent result of backupSignKeyWithServer; a later successful backup replaces
     * it, and resetSignKeyPINWithServer reads it and checks that its container handle matches.
     */
    private BackupSession backup = null;

    static {
        // Runs when the class is initialized, so the library is loaded before any native method,
        // including init in the constructor, can be called; if loading fails, the class cannot be
        // initialized.
        System.loadLibrary("sc-lib");
    }

    /**
     * Calls native init once, because getInstance creates at most one instance.
     */
    private CoreLib() {
        init();
    }

    // 导入ECC密钥对
    final native int ImportECCKeyPairWithSessionKey(int containerHandle, EnvelopedKeyBlob keyPairData, byte[] sessionKey);

    // 设置服务器认证信息
    public final native int SetServerAuthInfo(int containerHandle, String appId, String appSecret, String servers);

    /**
     * The Java wrappers here pass true for the sign key and treat any nonzero result as a missing
     * key, which they report as SAR_KEYNOTFOUNDERR.
     */
    public final native int CheckKeyPairExistence(int containerHandle, boolean signKey);


    // 生成签名密钥本地部分
    private native int GenerateSignKeyLocalPart(String pin, byte[] redundancy, byte[] binMsg, byte[] verify, byte[] publicKeyData, ByteArray pinInfoCipher);


    // 数据签名，协同计算
    private native int SM2CoSignInitialize(int containerHandle, byte[] data, ByteArray sessionKey, ByteArray initialData, boolean primalData);


    // 数据签名，协同计算
    private native int SM2CoSignIntegrate(int containerHandle, String pin, byte[] sessionKey, byte[] serverData, ECCSignatureBlob sign);


    // 生成签名密钥，协同计算
    private native int GenerateSignKeyWithRandom(int containerHandle, String signKeyId, byte[] signKeyRawData, String appId, String appSecret, String serverUrl, ECCPublicKeyBlob publicKey);


    // 密钥备份，协同计算
    public final native int BackupSignKeyData(int containerHandle, ByteArray backupData);


    // 恢复签名密钥数据，协同计算
    public final native int RestoreSignKeyData(int containerHandle, String pin, byte[] backupData);


    // 解密初始化，协同计算
    private native int SM2CoDecryptInitialize(byte[] cipherDataX, byte[] cipherDataY, ByteArray sessionKey, ByteArray initialData);


    // 解密完成，协同计算
    private native int SM2CoDecryptIntegrate(int containerHandle, String pin, byte[] sessionKey, ECCCipherBlob cipherData, byte[] serverData, ByteArray plainBlob);


    // 重置签名密钥PIN码，协同计算
    private native int ResetSignKeyPINAndRandom(byte[] pinInfo, String newPIN, byte[] redundancy, byte[] binMsg, byte[] digest);


    // 修改签名密钥PIN码，协同计算
    private native int ChangeSignKeyPINAndRandomWithServerCooperation(int containerHandle, String oldPIN, String newPIN, byte[] redundancy, byte[] binMsg);


    // 修改签名密钥PIN码，协同计算更新
    private native int ChangeSignKeyPINUpdateWithServerCooperation(int containerHandle);


    // 恢复数据加密密钥初始化
    private native int RestoreDataEncryptionKeyInitializeWithServerCooperation(int containerHandle, ByteArray sessionKey, ByteArray initialData);


    // 恢复数据加密密钥协同计算
    private native int RestoreDataEncryptionKeyIntegrateWithServerCooperation(int containerHandle, String pin, byte[] sessionKey, byte[] serverData);


    public final native int GenECCKeyPair(int containerHandle, String pin, int keySpec, ECCPublicKeyBlob publicKey);


    public final native int GenerateKeyWithECC(int agreementHandle, ECCPublicKeyBlob serverPublicKey, ECCPublicKeyBlob serverTempPublicKey, byte[] serverIdentifier, Handle phKeyHandle);


    public final native String GetSignKeyID(int containerHandle);


    /**
     * Imports an enveloped key pair without the server. It checks that the sign key exists,
     * decrypts the envelope's cipher blob with the sign key pair to get a session key, then
     * imports the pair with that key. Failed checks map to SAR_KEYNOTFOUNDERR or SAR_DECRYPTERR,
     * and the import result is returned unchanged.
     */
    final private int decryptAndImportKeyPair(int containerHandle, String pin, EnvelopedKeyBlob keyPairData) {
        int result;

        result = CheckKeyPairExistence(containerHandle, true);
        if (0 != result) {
            result = ResultCode.SAR_KEYNOTFOUNDERR.value();
            return result;
        }

        ByteArray sessionKey = new ByteArray();

        result = ECCDecryptBySignKeyPair(containerHandle, pin, keyPairData.getECCCipherBlob(), sessionKey);
        if (0 != result) {
            result = ResultCode.SAR_DECRYPTERR.value();
            return result;
        }
        result = ImportECCKeyPairWithSessionKey(containerHandle, keyPairData, sessionKey.getByteArray());

        return result;
    }

    /**
     * Same flow as decryptAndImportKeyPair, except that the session key is recovered by
     * co-decryption with the server through sm2CoDecryptWithServer; any failure in that step is
     * reported as SAR_DECRYPTERR.
     */
    final private int decryptAndImportKeyPairWithServer(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, EnvelopedKeyBlob keyPairData) {
        int result;

        result = CheckKeyPairExistence(containerHandle, true);
        if (0 != result) {
            result = ResultCode.SAR_KEYNOTFOUNDERR.value();
            return result;
        }

        ByteArray sessionKey = new ByteArray();
        ECCCipherBlob cipherData = keyPairData.getECCCipherBlob();

        result = sm2CoDecryptWithServer(containerHandle, pin, serverAuthInfo, cipherData, sessionKey);
        if (0 != result) {
            result = ResultCode.SAR_DECRYPTERR.value();
            return result;
        }
        result = ImportECCKeyPairWithSessionKey(containerHandle, keyPairData, sessionKey.getByteArray());

        return result;
    }

    /**
     * Passes primalData=false to coSignCore; coSignWithFlag below differs only in passing true.
     */
    final private int coSign(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, byte[] data, ECCSignatureBlob sign) {
        return coSignCore(containerHandle, pin, serverAuthInfo, data, false, sign);
    }

    final private int coSignWithFlag(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, byte[] data,
                                     ECCSignatureBlob sign) {
        return coSignCore(containerHandle, pin, serverAuthInfo, data, true, sign);
    }

    /**
     * Drops the first byte of the serialized blob. For example, 65 bytes of blob data store the
     * last 64. A null blob, null data or data of one byte or less leaves the previous value in
     * place.
     */
    public static void setPublicKey(ECCPublicKeyBlob blob) {
        if (blob != null) {
            byte[] data = blob.toByteArray();
            if (data != null && data.length > 1) {
                publicKey = Arrays.copyOfRange(data, 1, data.length);
            }
        }
    }

    // Checks the PIN by encrypting a probe with the sign public key and decrypting it together with the server.
    final private int verifySignKeyPINWithServer(int containerHandle, String pin, ServerAuthInfo serverAuthInfo) {
        // The PIN counts as correct only when co-decryption gives back exactly these three bytes.
        // A failure of export, encrypt or co-decrypt is reported as SAR_FAIL rather than
        // SAR_PININCORRECT.
        byte[] probe = {1, 2, 3};
        ByteArray publicKeyData = new ByteArray();
        ResultCode code;

        // Exports the sign key's public key (signKey=true), because the probe must be decryptable
        // by the same key pair that sm2CoDecryptWithServer uses.
        int result = ExportPublicKey(containerHandle, true, publicKeyData);
        if (ResultCode.SAR_OK.value() != result) {
            code = ResultCode.SAR_FAIL;
        } else {
            ECCPublicKeyBlob blob = new ECCPublicKeyBlob();
            blob.readFromByteArray(publicKeyData.getByteArray());
            ECCCipherBlob cipherData = new ECCCipherBlob();

            result = ExtECCEncrypt(blob, probe, cipherData);
            if (ResultCode.SAR_OK.value() != result) {
                code = ResultCode.SAR_FAIL;
            } else {
                ByteArray plainBlob = new ByteArray();
                result = sm2CoDecryptWithServer(containerHandle, pin, serverAuthInfo, cipherData, plainBlob);
                if (ResultCode.SAR_OK.value() == result) {
                    // The results are compared byte by byte with Arrays.equals; a co-decrypt that
                    // succeeds but returns other bytes means the PIN did not match.
                    code = !Arrays.equals(plainBlob.getByteArray(), probe) ? ResultCode.SAR_PININCORRECT : ResultCode.SAR_OK;
                } else {
                    code = ResultCode.SAR_FAIL;
                }
            }
        }
        return code.value();
    }

    /**
     * Synchronized, so concurrent first calls still build only one CoreLib and run native init
     * only once.
     */
    @NonNull
    public static synchronized CoreLib getInstance() {
        if (instance == null) {
            instance = new CoreLib();
        }
        return instance;
    }

    /**
     * Co-signs in three steps: a local initialize that yields a session key and client data, a
     * SignTask on a new thread that exchanges the hex client data for server data, and a local
     * integrate that produces the signature. A missing sign key returns SAR_KEYNOTFOUNDERR, and an
     * initialize failure returns SAR_FAIL.
     */
    final int coSignCore(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, byte[] data,
                         boolean primalData, ECCSignatureBlob sign) {
        int result;
        result = CheckKeyPairExistence(containerHandle, true);
        if (0 != result) {
            result = ResultCode.SAR_KEYNOTFOUNDERR.value();
            return result;
        }

        ByteArray sessionKey = new ByteArray();
        ByteArray initialData = new ByteArray();

        result = SM2CoSignInitialize(containerHandle, data, sessionKey, initialData, primalData);
        if (0 != result) {
            result = ResultCode.SAR_FAIL.value();
            return result;
        }

        byte[] bytes = initialData.getByteArray();
        // The server exchange is text-based, so each byte becomes two hex characters; for example,
        // 64 bytes of initial data become 128 characters.
        String clientData = StringUtils.bytesToHexString(bytes);

        ByteArray serverData = new ByteArray();

        // A one-element array that the worker task writes its result into; reading code[0] only
        // after latch.await returns guarantees that the task's write, and its write to serverData,
        // are visible to this thread.
        int[] code = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        code[0] = ResultCode.SAR_OK.value();

        // the server part runs on a worker thread; wait for it to finish
        serverAuthInfo.getKeyID();
        Runnable runnable = new SignTask(this, serverAuthInfo, clientData, code, serverData, latch);
        Thread thread = new Thread(runnable);
        thread.start();
        // If the wait is interrupted, the result becomes SAR_THREADSYNCHRONIZEERR and the
        // integrate step is skipped, even though the worker thread may still be running.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
        }

        result = code[0];

        // Integration runs only after a successful server step; otherwise the server or sync error
        // code is returned as is.
        if (ResultCode.SAR_OK.value() == result) {
            code[0] = SM2CoSignIntegrate(containerHandle, pin, sessionKey.getByteArray(), serverData.getByteArray(), sign);
        }

        result = code[0];
        return result;
    }

    /**
     * Creates a sign key shared with the server. Two 32-byte randoms and the PIN feed the native
     * local part, its outputs are sent to the server by a GenerateKeyTask, and the returned key id
     * and key data are passed to GenerateSignKeyWithRandom, which fills the caller's publicKey. An
     * error from any step ends the chain and is returned.
     */
    public final int generateSignKeyWithServer(int containerHandle, @NonNull String pin, @NonNull ServerAuthInfo serverAuthInfo,
                                               @NonNull ECCPublicKeyBlob publicKey) {
        int result;
        KeyMaterialHolder outcome = new KeyMaterialHolder();
        int[] code = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        code[0] = ResultCode.SAR_OK.value();

        // 32 bytes each, so each random is 64 hex characters; binMsg is a 64-byte output buffer
        // for the local part.
        byte[] randomA = new byte[32];
        byte[] randomB = new byte[32];
        byte[] binMsg = new byte[64];
        ByteArray binSigKey = new ByteArray();

        // randomB is generated only when randomA succeeded, and an error from either is returned
        // before any native key work.
        code[0] = GenRandom(randomA);
        if (ResultCode.SAR_OK.value() == code[0]) {
            code[0] = GenRandom(randomB);
        }
        if (ResultCode.SAR_OK.value() != code[0]) {
            return code[0];
        }
        String randomAHex = StringUtils.bytesToHexString(randomA);
        String randomBHex = StringUtils.bytesToHexString(randomB);

        // Uses the static publicKey, set by setPublicKey, not the publicKey parameter, which only
        // receives output at the end.
        code[0] = GenerateSignKeyLocalPart(pin, randomA, randomB, binMsg, CoreLib.publicKey, binSigKey);
        result = code[0];
        if (ResultCode.SAR_OK.value() == result) {
            String binMsgHex = StringUtils.bytesToHexString(binMsg);
            String binSigKeyHex = StringUtils.bytesToHexString(binSigKey.getByteArray());
            // The first server argument becomes hex(randomA) + hex(randomB) + hex(binSigKey); for
            // example, with a 97-byte binSigKey that is 64 + 64 + 194 = 322 characters. binMsgHex
            // is sent separately as 128 characters.
            randomAHex += randomBHex + binSigKeyHex;
            Runnable runnable = new GenerateKeyTask(this, serverAuthInfo, randomAHex, binMsgHex, code, outcome, latch);
            Thread thread = new Thread(runnable);
            thread.start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            }

            result = code[0];
            if (ResultCode.SAR_OK.value() == result) {
                // The task has filled outcome.signKeyId and outcome.signKeyData before counting
                // down the latch, so both are read only after a successful wait.
                code[0] = GenerateSignKeyWithRandom(containerHandle, outcome.signKeyId, outcome.signKeyData, serverAuthInfo.getAppID(), serverAuthInfo.getAppSecret(), serverAuthInfo.getServerListString(), publicKey);
            }
        }

        result = code[0];
        return result;
    }

    /**
     * Fetches backup records from the server with a BackupRequestTask and uses the first one. It
     * checks the sizes of the decoded backup data and digest, and keeps redundancy, binMsg,
     * digest, key data and key id in a BackupSession for a later PIN reset. The remaining bytes
     * are returned in pinInfoCipher.
     */
    public final int backupSignKeyWithServer(int containerHandle, @NonNull ServerAuthInfo serverAuthInfo, @NonNull ByteArray pinInfoCipher) {
        int result;
        int[] code = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        code[0] = ResultCode.SAR_OK.value();

        List<KeyBackupRecord> records = new ArrayList<>();

        serverAuthInfo.getKeyID();

        Runnable runnable = new BackupRequestTask(this, serverAuthInfo, code, records, latch);
        Thread thread = new Thread(runnable);
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
        }

        result = code[0];

        if (ResultCode.SAR_OK.value() == result) {
            KeyBackupRecord record = records.get(0);

            byte[] bytes = StringUtils.hexStringToBytes(record.backupData);
            byte[] digest = StringUtils.hexStringToBytes(record.digest);

            // Requires exactly 225 decoded backup bytes (450 hex characters) and a 64-byte digest
            // (128 hex characters). On a mismatch, SAR_KEYBACKUPDATAERR is returned, no session is
            // stored and any earlier session stays in place.
            if (bytes.length != 225 || digest.length != 64) {
                code[0] = ResultCode.SAR_KEYBACKUPDATAERR.value();
                result = code[0];
            } else {
                byte[] signKeyData = StringUtils.hexStringToBytes(record.signKeyData);
                // Layout of the 225 bytes: 0..31 go to redundancy, 32..63 to binMsg, and the remaining
                // 161 bytes (64..224) are handed back to the caller in pinInfoCipher.
                byte[] redundancy = Arrays.copyOfRange(bytes, 0, 32); // 0--31
                byte[] binMsg = Arrays.copyOfRange(bytes, 32, 64); // 32--63
                byte[] text = Arrays.copyOfRange(bytes, 64, 225); // 64--224

                // Replaces any earlier session; resetSignKeyPINWithServer accepts it only for this
                // same containerHandle.
                this.backup = new BackupSession(this, containerHandle, redundancy, binMsg, digest, signKeyData, record.signKeyId);
                pinInfoCipher.setByteArray(text);
                result = code[0];
            }
        }

        result = code[0];

        return result;
    }

    /**
     * Completes a PIN reset using the session from backupSignKeyWithServer. The native step
     * applies pinInfo and newPin to the session's redundancy, binMsg and digest, a ResetPinTask
     * reports the result to the server, and GenerateSignKeyWithRandom then rebuilds the key from
     * the stored key id and data.
     */
    public final int resetSignKeyPINWithServer(int containerHandle, @NonNull ServerAuthInfo serverAuthInfo, @NonNull byte[] pinInfo,
                                               @NonNull String newPin) {
        int result;
        int[] code = new int[1];

        // Reads the field once, so the whole reset uses one session even if another backup
        // replaces this.backup during the call.
        final BackupSession backup = this.backup;

        // A missing session or one taken for a different container returns SAR_INVALIDPARAMERR
        // without any native or server call.
        if (null == backup || containerHandle != backup.containerHandle) {
            code[0] = ResultCode.SAR_INVALIDPARAMERR.value();
            result = code[0];
        } else {

            code[0] = ResultCode.SAR_OK.value();

            // These are the session's own arrays, passed straight to the native reset; whatever
            // they hold after that call is what gets hex-encoded for the server.
            byte[] redundancy = backup.redundancy;
            byte[] binMsg = backup.binMsg;

            if (ResultCode.SAR_OK.value() == (code[0] = ResetSignKeyPINAndRandom(pinInfo, newPin, redundancy, binMsg, backup.digest))) {
                final CountDownLatch latch = new CountDownLatch(1);
                // 32 + 32 bytes give 128 hex characters: redundancy first, then binMsg.
                String sig = StringUtils.bytesToHexString(redundancy) + StringUtils.bytesToHexString(binMsg);
                serverAuthInfo.getKeyID();

                Runnable runnable = new ResetPinTask(this, serverAuthInfo, sig, code, latch);
                Thread thread = new Thread(runnable);
                thread.start();
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
                }

                result = code[0];
                if (ResultCode.SAR_OK.value() == result) {
                    ECCPublicKeyBlob blob = new ECCPublicKeyBlob();
                    code[0] = GenerateSignKeyWithRandom(containerHandle, backup.signKeyId, backup.signKeyData, serverAuthInfo.getAppID(),
                            serverAuthInfo.getAppSecret(), serverAuthInfo.getServerListString(), blob);
                }
            } else {
                result = code[0];
            }
        }

        result = code[0];
        return result;
    }

    /**
     * Changes the PIN in three steps. The native step takes both PINs and fills new 32-byte
     * redundancy and binMsg values, a ChangePinTask sends them to the server, and the native
     * update runs only after the server accepts them. Any failure returns at once with its code.
     */
    public final int changeSignKeyPINWithServer(int containerHandle, String oldPin, String newPin, ServerAuthInfo serverAuthInfo) {
        int result;

        // Output buffers for the native change step; their size sets the 128-character value sent
        // to the server.
        byte[] redundancy = new byte[32];
        byte[] binMsg = new byte[32];
        int[] code = new int[1];

        code[0] = ResultCode.SAR_OK.value();

        code[0] = ChangeSignKeyPINAndRandomWithServerCooperation(containerHandle, oldPin, newPin, redundancy, binMsg);
        result = code[0];
        if (ResultCode.SAR_OK.value() == result) {
            final CountDownLatch latch = new CountDownLatch(1);
            String sig = StringUtils.bytesToHexString(redundancy) + StringUtils.bytesToHexString(binMsg);
            serverAuthInfo.getKeyID();

            Runnable runnable = new ChangePinTask(this, serverAuthInfo, sig, code, latch);
            Thread thread = new Thread(runnable);
            thread.start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            }

            result = code[0];
            if (ResultCode.SAR_OK.value() == result) {
                code[0] = ChangeSignKeyPINUpdateWithServerCooperation(containerHandle);
            }
        }

        result = code[0];
        return result;
    }

    /**
     * Restores the sign key from a server record. The record's 64 bytes are split into redundancy
     * and binMsg, and the local part is recomputed with the given PIN. Its 64-byte output must
     * equal the record's digest before GenerateSignKeyWithRandom rebuilds the key. A digest
     * mismatch gives SAR_PININCORRECT, and a local-part failure gives SAR_KEYBACKUPDATAERR.
     */
    public final int restoreSignKeyDataWithServer(int containerHandle, String pin, ServerAuthInfo serverAuthInfo) {
        int result;
        int[] code = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);

        code[0] = ResultCode.SAR_OK.value();

        List<KeyBackupRecord> records = new ArrayList<>();

        serverAuthInfo.getKeyID();

        Runnable runnable = new RestoreSignKeyTask(this, serverAuthInfo, code, records, latch);
        Thread thread = new Thread(runnable);
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
        }

        result = code[0];

        if (ResultCode.SAR_OK.value() == result) {
            KeyBackupRecord record = records.get(0);

            byte[] bytes = StringUtils.hexStringToBytes(record.backupData);
            byte[] digest = StringUtils.hexStringToBytes(record.digest);

            // Unlike the backup path's 225 bytes, a restore record must decode to exactly 64 bytes
            // (32 redundancy + 32 binMsg) plus a 64-byte digest; any other size gives
            // SAR_KEYBACKUPDATAERR.
            if (bytes.length != 64 || digest.length != 64) {
                code[0] = ResultCode.SAR_KEYBACKUPDATAERR.value();
                result = code[0];
            } else {
                byte[] keyData = StringUtils.hexStringToBytes(record.signKeyData);
                byte[] redundancy = Arrays.copyOfRange(bytes, 0, 32); // 0--31
                byte[] binMsg = Arrays.copyOfRange(bytes, 32, 64); // 32--63

                // Receives the 64-byte value recomputed from the PIN; it is compared with the
                // server digest, so a wrong PIN shows up as a mismatch.
                byte[] data = new byte[64];
                ByteArray binSigKey = new ByteArray();

                // Passes null for the public key, unlike generateSignKeyWithServer, which passes
                // the stored CoreLib.publicKey.
                result = GenerateSignKeyLocalPart(pin, redundancy, binMsg, data, null, binSigKey);

                if (ResultCode.SAR_OK.value() == result) {
                    code[0] = result;
                    if (!Arrays.equals(digest, data)) {
                        code[0] = ResultCode.SAR_PININCORRECT.value();
                    } else {
                        ECCPublicKeyBlob blob = new ECCPublicKeyBlob();
                        code[0] = GenerateSignKeyWithRandom(containerHandle, record.signKeyId, keyData, serverAuthInfo.getAppID(),
                                serverAuthInfo.getAppSecret(), serverAuthInfo.getServerListString(), blob);

                        result = code[0];
                    }
                } else {
                    code[0] = ResultCode.SAR_KEYBACKUPDATAERR.value();
                    result = code[0];
                }
            }
        } else {
            result = code[0];
        }

        result = code[0];

        return result;
    }

    /**
     * Recovers the data-encryption key with the same pattern as co-signing: a native initialize
     * gives a session key and client data, a RestoreKeyTask gets the server's reply, and a native
     * integrate uses the PIN and session key. An initialize failure is reported as SAR_FAIL.
     */
    public final int restoreDataEncryptionKeyWithServer(int containerHandle, String pin, ServerAuthInfo serverAuthInfo) {
        int result;
        int[] code = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);

        code[0] = ResultCode.SAR_OK.value();

        ByteArray sessionKey = new ByteArray();
        ByteArray initialData = new ByteArray();

        code[0] = RestoreDataEncryptionKeyInitializeWithServerCooperation(containerHandle, sessionKey, initialData);
        result = code[0];
        if (ResultCode.SAR_OK.value() != result) {
            result = ResultCode.SAR_FAIL.value();
            return result;
        } else {
            byte[] bytes = initialData.getByteArray();
            String clientData = StringUtils.bytesToHexString(bytes);

            ByteArray serverData = new ByteArray();

            serverAuthInfo.getKeyID();

            Runnable runnable = new RestoreKeyTask(this, serverAuthInfo, clientData, code, serverData, latch);
            Thread thread = new Thread(runnable);
            thread.start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            }

            result = code[0];

            if (ResultCode.SAR_OK.value() == result) {
                code[0] = RestoreDataEncryptionKeyIntegrateWithServerCooperation(containerHandle, pin, sessionKey.getByteArray(), serverData.getByteArray());
            }
        }

        result = code[0];
        return result;
    }


    /**
     * Decrypts with the server's help. Only the X and Y coordinates of the cipher blob go to the
     * native initialize step, and the full blob is used again at integrate time to write plaintext
     * into plainBlob. decryptAndImportKeyPairWithServer and verifySignKeyPINWithServer both depend
     * on this method.
     */
    public final int sm2CoDecryptWithServer(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, ECCCipherBlob cipherData, ByteArray plainBlob) {
        int result;
        int[] code = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);

        code[0] = ResultCode.SAR_OK.value();

        ByteArray sessionKey = new ByteArray();
        ByteArray initialData = new ByteArray();

        code[0] = SM2CoDecryptInitialize(cipherData.getXCoordinate(), cipherData.getYCoordinate(), sessionKey, initialData);
        result = code[0];
        // Any nonzero initialize result becomes SAR_FAIL, hiding the native code, and no server
        // request is made.
        if (0 != result) {
            result = ResultCode.SAR_FAIL.value();
            return result;
        } else {
            byte[] bytes = initialData.getByteArray();
            String clientData = StringUtils.bytesToHexString(bytes);

            ByteArray serverData = new ByteArray();

            serverAuthInfo.getKeyID();

            Runnable runnable = new DecryptTask(this, serverAuthInfo, clientData, code, serverData, latch);
            Thread thread = new Thread(runnable);
            thread.start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                code[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            }

            result = code[0];

            if (ResultCode.SAR_OK.value() == result) {
                // Runs only when the DecryptTask and the wait both succeeded; the session key from
                // initialize must be the one passed here.
                code[0] = SM2CoDecryptIntegrate(containerHandle, pin, sessionKey.getByteArray(), cipherData, serverData.getByteArray(), plainBlob);
            }
        }

        result = code[0];
        return result;
    }

    /**
     * Called only from the private constructor, so it runs once per process through getInstance.
     */
    private native void init();

    // 获取服务器认证信息
    public final native int GetServerAuthInfo(int containerHandle, ServerAuthInfo serverAuthInfo);


    // 校验签名密钥PIN码
    public final native int VerifySignKeyPIN(int containerHandle, String pin);


    public final native int ChangeSignKeyPIN(int containerHandle, String oldPIN, String newPIN);


    public final native int ECCSignData(int containerHandle,  String pin, byte[] data, ECCSignatureBlob sign);


    public final native int ECCHashAndSignData(int containerHandle,  String pin, byte[] data, ECCSignatureBlob sign);


    public final native int ECCVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob sign);


    public final native int ECCHashAndVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob sign);


    public final native int ExtECCEncrypt(ECCPublicKeyBlob publicKey, byte[] bytesPlain, ECCCipherBlob cipherData);


    public final native int ECCDecrypt(int containerHandle, ECCCipherBlob cipherData, ByteArray plainBlob);


    /**
     * Used by decryptAndImportKeyPair; it decrypts with the sign key pair using the PIN, with no
     * server step.
     */
    public final native int ECCDecryptBySignKeyPair(int containerHandle, String pin, ECCCipherBlob cipherData, ByteArray plainBlob);


    public final native int GenerateAgreementDataWithECC(int containerHandle, int algId, ECCPublicKeyBlob publicKey, byte[] bytesID, Handle agreementHandle);


    public final native int GenerateAgreementDataAndKeyWithECC(int containerHandle, int algId,
                                                               ECCPublicKeyBlob publicKey1, ECCPublicKeyBlob publicKey2,
                                                               ECCPublicKeyBlob publicKey3, byte[] bytesID1, byte[] bytesID2,
                                                               Handle sessionKeyHandle);


    /**
     * signKey selects which key's public part is written into publicKey;
     * verifySignKeyPINWithServer passes true.
     */
    public final native int ExportPublicKey(int containerHandle, boolean signKey, ByteArray publicKey);


    /**
     * Fills the whole given buffer; generateSignKeyWithServer passes 32-byte arrays, one per call.
     */
    public final native int GenRandom(byte[] buffer);


    public final native int GenerateECCKeyPair(@NonNull byte[] publicKey, @NonNull byte[] privateKey);

    public final native int SM3KDFDecrypt(@NonNull byte[] cipherKey, @NonNull byte[] bytesCipher, int finalCount);

    public final native int SM2Decrypt(@NonNull byte[] prvKey, @NonNull byte[] bytesCipher, @NonNull ByteArray bytesPlain);

    public final native int ExportCertificate(int containerHandle, boolean signKey, ByteArray cert);

    public final native int ImportCertificate(int containerHandle, boolean signKey, byte[] cert);

    // 导出密钥协商句柄
    public final native int ECCExportSessionKey(int containerHandle, int algId, ECCPublicKeyBlob publicKey, ECCCipherBlob cipherData, Handle sessionKeyHandle);


    public final native int ImportSessionKey(int containerHandle, int keySpec, byte[] wrappedKey, Handle keyHandle);

    public final native int CheckDataEncryptionKeyStatus(int containerHandle);

    public final native int RestoreDataEncryptionKey(int containerHandle, String pin);

    /**
     * Takes a raw List that the native side fills; callers should not assume its element type from
     * this signature.
     */
    public final native int EnumFiles(int containerHandle, List result);


    public final native int EnumApplications(String directory, List result);


    public final native int CheckCallingAppDirectory(String packageName);

    public final native int CreateApplication(String appName, String adminPIN, int adminRetryCount, String userPIN, int userRetryCount, int mode, Handle phApplicationHandle);

    public final native int OpenApplication(String appName, Handle phApplicationHandle);

    public final native int CloseApplication(int applicationHandle);

    public final native int EnumContainers(int applicationHandle, List result);


    public final native int CreateContainer(int applicationHandle, String containerName, Handle phContainerHandle);


    public final native int OpenContainer(int applicationHandle, String containerName, Handle phContainerHandle);


    public final native int CloseContainer(int containerHandle);


    public final native int GetContainerType(int containerHandle, Int containerType);


    public final native int DeleteContainer(int applicationHandle, String containerName);


    public final native int CreateFile(int containerHandle, String fileName, int bufferSize, int readRights, int writeRights);


    public final native int ReadFile(int containerHandle, String fileName, int offset, int byteToRead, ByteArray buffer);


    public final native int WriteFile(int containerHandle, String fileName, int offset, byte[] buffer, int byteToWrite);


    public final native int DeleteFile(int containerHandle, String fileName);


    public final native int GetFileInfo(int containerHandle, String fileName, FileAttribute fileAttributes);


    public final native int DeleteApplication(String appName);


    public final native int DigestInit(int algId, ECCPublicKeyBlob publicKey, byte[] bytesID, Handle hashHandle);


    public final native int DigestUpdate(int hashHandle, byte[] bytesData);


    public final native int DigestFinal(int hashHandle, ByteArray bytesHash);


    public final native int Digest(int hashHandle, byte[] bytesData, ByteArray bytesHash);


    public final native int CloseHandle(int parentHandle, int handle);


    public final native int MacInit(int sessionKeyHandle, BlockCipherParam encryptParam, Handle macHandle);


    public final native int MacUpdate(int macHandle, byte[] buffer);


    public final native int MacFinal(int macHandle, ByteArray mac);


    public final native int Mac(int macHandle, byte[] buffer, ByteArray mac);


    /**
     * DecryptInit, Decrypt, DecryptUpdate and DecryptFinal all take the same sessionKeyHandle,
     * which ties them to one session key; the Encrypt methods below follow the same shape.
     */
    public final native int DecryptInit(int sessionKeyHandle, BlockCipherParam encryptParam);

    public final native int Decrypt(int sessionKeyHandle, byte[] buffer, ByteArray plainBlob);

    public final native int DecryptUpdate(int sessionKeyHandle, byte[] bytesEncrypt, ByteArray plainBlob);

    public final native int DecryptFinal(int sessionKeyHandle, ByteArray plainBlob);

    public final native int EncryptInit(int sessionKeyHandle, BlockCipherParam encryptionParam);

    public final native int Encrypt(int sessionKeyHandle, byte[] bytesPlain, ByteArray cipherBlob);

    public final native int EncryptUpdate(int sessionKeyHandle, byte[] bytesPlain, ByteArray encryptMessage);

    public final native int EncryptFinal(int sessionKeyHandle, ByteArray encryptMessage);

    /**
     * Receives the files and download directory paths as strings for the native side; it returns a
     * result code like the other natives.
     */
    public final native int InitializeJNI(String filesDir, String downloadDir);

    public final native int EraseDataEncryptionKey(int containerHandle);

    /**
     * Declared native with no Java logic; it is never called from the methods above.
     */
    public final native void Finalize();

}
