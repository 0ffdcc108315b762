/*
 * Most natives return a GM/T 0016 result code and write their outputs into the Handle, ByteArray,
 * Int, List or blob holder they are given. Applications, containers, hashes, session keys, MACs
 * and agreements are reached through integer handles that open() hands out in rising order. A
 * lookup through get() with a handle of the wrong kind finds nothing, so the call returns
 * SAR_INVALIDHANDLEERR.
 */
package iie.dcs.securecore;

// Stand-in for the native secure core libsc-lib (CoreLib's System.loadLibrary("sc-lib")), a software
// crypto token that is not available here. This Robolectric shadow replaces CoreLib's native methods:
// SM2 (sm2p256v1), SM3 and SM4 are done with BouncyCastle on the caller's input, and the token's
// state (applications, containers, files, keys, PINs and handles) is kept in memory for the process.

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.ContainerType;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.Int;
import iie.dcs.securecore.data.PaddingType;
import iie.dcs.securecore.data.ResultCode;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State model (static: one token per process, i.e. per Robolectric sandbox):
 * - apps: applications by the full name CoreLib passes ("package/name"), each with its containers
 *   by name; a container holds its files, its sign key pair (signD/signQ) with the PIN given at
 *   generation, its type (ContainerType value), key id, encryption key pair (encD/encQ, only from an
 *   enveloped import), certificates and whether the data encryption key is loaded.
 * - handles: every open handle (int, from 1) to its object: App, Container, Hash, SessionKey, Mac,
 *   Agreement. Opening the same container twice gives two handles to one Container.
 * - The data encryption key is loaded by RestoreDataEncryptionKey with the key's PIN and dropped by
 *   EraseDataEncryptionKey; the calls that use a private key without a PIN (ECCDecrypt, session key
 *   import, agreement key, enveloped import) and file read/write need it loaded.
 * - A container whose encryption pair was never imported uses its sign pair for the encryption side
 *   (ExportPublicKey(false), ECCDecrypt, ImportSessionKey, agreements).
 */
@Implements(className = "iie.dcs.securecore.CoreLib", isInAndroidSdk = false)
public class ShadowCoreLib {
    // GM/T 0016 codes that ResultCode has no name for (ResultMapper gives SAR_FAIL for them).
    static final int SAR_INVALIDHANDLEERR = 0x0A000005;
    static final int SAR_CERTNOTFOUNDERR = 0x0A00001C;
    static final int SAR_APPLICATION_EXISTS = 0x0A00002C;
    static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;
    static final int SAR_FILE_ALREADY_EXIST = 0x0A00002F;
    static final int SAR_FILE_NOT_EXIST = 0x0A000031;
    static final int OK = ResultCode.SAR_OK.value();

    static final SecureRandom RANDOM = new SecureRandom();
    static final ECDomainParameters DOMAIN = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    /** The SM2 default user id, used when no id is given. */
    static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    static boolean initialized = false;
    static final Map<String, App> apps = new LinkedHashMap<>();
    static final Map<Integer, Object> handles = new HashMap<>();
    static int nextHandle = 1;

    public static class App {
        public final Map<String, Container> containers = new LinkedHashMap<>();
    }

    public static class Container {
        public int type = ContainerType.NoKey.value();
        public BigInteger signD;
        public ECPoint signQ;
        public String pin;
        public String keyId = "";
        public BigInteger encD;
        public ECPoint encQ;
        public byte[] signCert;
        public byte[] encCert;
        public boolean dataKeyLoaded = false;
        public final Map<String, FileEntry> files = new LinkedHashMap<>();
        // Co-operative key: the key halves a, b and the digest that hold the client share
        // under the PIN, new halves of a PIN change waiting for the server, the wrapped data key and
        // the key server's auth info.
        public byte[] coopA;
        public byte[] coopB;
        public byte[] coopDigest;
        public byte[] coopNewA;
        public byte[] coopNewB;
        public ECCCipherBlob dataKeyCipher;
        public String appId = "";
        public String appSecret = "";
        public String servers = "";

        BigInteger encKeyD() {
            return encD != null ? encD : signD;
        }

        ECPoint encKeyQ() {
            return encQ != null ? encQ : signQ;
        }
    }

    public static class FileEntry {
        public byte[] data;
        public int readRights;
        public int writeRights;
    }

    static class Hash {
        final SM3Digest digest = new SM3Digest();
        byte[] z;

        void start() {
            digest.reset();
            if (z != null) {
                digest.update(z, 0, z.length);
            }
        }
    }

    static class SessionKey {
        final int algId;
        final byte[] key;
        BufferedBlockCipher encrypt;
        BufferedBlockCipher decrypt;

        SessionKey(int algId, byte[] key) {
            this.algId = algId;
            this.key = key;
        }
    }

    static class Mac {
        byte[] key;
        byte[] iv;
        boolean padding;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    static class Agreement {
        Container container;
        int algId;
        byte[] id;
        BigInteger r;
    }

    /** Drops the whole token (tests call it after SKF_DisconnectDev). */
    public static void reset() {
        initialized = false;
        apps.clear();
        handles.clear();
        nextHandle = 1;
    }

    // ---- helpers ----

    static int open(Object object) {
        int handle = nextHandle++;
        handles.put(handle, object);
        return handle;
    }

    static <T> T get(int handle, Class<T> type) {
        Object object = handles.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static boolean pinMatches(Container c, String pin) {
        return c.pin != null && c.pin.equals(pin);
    }

    static byte[] fixed32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    static BigInteger newPrivateKey() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.valueOf(2)), RANDOM);
    }

    static ECPoint publicPoint(BigInteger d) {
        return DOMAIN.getG().multiply(d).normalize();
    }

    static void fill(ECCPublicKeyBlob blob, ECPoint q) {
        blob.setXCoordinate(fixed32(q.getAffineXCoord().toBigInteger()));
        blob.setYCoordinate(fixed32(q.getAffineYCoord().toBigInteger()));
    }

    /** The blob's point, or null when it is not a point of the curve. */
    static ECPoint point(ECCPublicKeyBlob blob) {
        if (blob == null || !blob.isValid()) {
            return null;
        }
        try {
            return DOMAIN.getCurve().validatePoint(new BigInteger(1, blob.getXCoordinate()), new BigInteger(1, blob.getYCoordinate()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    static byte[] z(ECPoint q, byte[] id) {
        byte[] entl = {(byte) (id.length * 8 >> 8), (byte) (id.length * 8)};
        return sm3(entl, id, fixed32(DOMAIN.getCurve().getA().toBigInteger()), fixed32(DOMAIN.getCurve().getB().toBigInteger()),
                fixed32(DOMAIN.getG().getAffineXCoord().toBigInteger()), fixed32(DOMAIN.getG().getAffineYCoord().toBigInteger()),
                fixed32(q.getAffineXCoord().toBigInteger()), fixed32(q.getAffineYCoord().toBigInteger()));
    }

    /** SM2 signature (r, s) of the 32-byte value e. */
    static void sign(BigInteger d, byte[] e32, ECCSignatureBlob sign) {
        BigInteger n = DOMAIN.getN();
        BigInteger e = new BigInteger(1, e32);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger r = e.add(DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                sign.setR(fixed32(r));
                sign.setS(fixed32(s));
                return;
            }
        }
    }

    static boolean verify(ECPoint q, byte[] e32, ECCSignatureBlob sign) {
        BigInteger n = DOMAIN.getN();
        BigInteger r = new BigInteger(1, sign.getR());
        BigInteger s = new BigInteger(1, sign.getS());
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), s, q, t).normalize();
        return r.equals(new BigInteger(1, e32).add(p.getAffineXCoord().toBigInteger()).mod(n));
    }

    /** SM2 encryption (C1C3C2, i.e. 04 || X || Y || HASH || Cipher) or decryption. */
    static byte[] sm2(boolean encrypt, CipherParameters key, byte[] in) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(encrypt, encrypt ? new ParametersWithRandom(key, RANDOM) : key);
        return engine.processBlock(in, 0, in.length);
    }

    static int decrypt(BigInteger d, byte[] cipher, ByteArray plain) {
        if (d == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        try {
            plain.setByteArray(sm2(false, new ECPrivateKeyParameters(d, DOMAIN), cipher));
            return OK;
        } catch (InvalidCipherTextException | RuntimeException e) {
            return ResultCode.SAR_DECRYPTERR.value();
        }
    }

    static byte[] sm4(boolean encrypt, byte[] key, byte[] data) {
        BufferedBlockCipher cipher = new DefaultBufferedBlockCipher(new SM4Engine());
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /** SM4 key that guards a local key's backup: the first 16 bytes of SM3(PIN). */
    static byte[] pinKey(String pin) {
        return Arrays.copyOf(sm3(pin.getBytes(StandardCharsets.UTF_8)), 16);
    }

    static boolean isSm4(int algId) {
        return algId == Algorithm.SGD_SM4_ECB_ID || algId == Algorithm.SGD_SM4_CBC_ID;
    }

    static int newSessionKey(int algId, byte[] key, Handle handle) {
        if (!isSm4(algId)) {
            return ResultCode.SAR_NOTSUPPORTALG.value();
        }
        handle.setHandle(open(new SessionKey(algId, key)));
        return OK;
    }

    static byte[] exchange(boolean initiator, Container c, BigInteger r, byte[] ownId, ECPoint peer, ECPoint peerTemp, byte[] peerId) {
        SM2KeyExchange exchange = new SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator,
                new ECPrivateKeyParameters(c.encKeyD(), DOMAIN), new ECPrivateKeyParameters(r, DOMAIN)), ownId));
        return exchange.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(
                new ECPublicKeyParameters(peer, DOMAIN), new ECPublicKeyParameters(peerTemp, DOMAIN)), peerId));
    }

    static BufferedBlockCipher initCipher(SessionKey key, BlockCipherParam param, boolean encrypt) {
        boolean cbc = key.algId == Algorithm.SGD_SM4_CBC_ID;
        if (cbc && (param.getIV() == null || param.getIV().length != 16)) {
            return null;
        }
        BlockCipher mode = cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine();
        BufferedBlockCipher cipher = PaddingType.PKCS5Padding == param.getPaddingType()
                ? new PaddedBufferedBlockCipher(mode, new PKCS7Padding()) : new DefaultBufferedBlockCipher(mode);
        cipher.init(encrypt, cbc ? new ParametersWithIV(new KeyParameter(key.key), param.getIV()) : new KeyParameter(key.key));
        return cipher;
    }

    /** Runs data through an initialised cipher, and finishes it when last is set. */
    static int process(BufferedBlockCipher cipher, byte[] data, boolean last, ByteArray out) {
        if (cipher == null) {
            return ResultCode.SAR_NOTINITIALIZEERR.value();
        }
        try {
            byte[] buffer = new byte[cipher.getOutputSize(data.length)];
            int length = cipher.processBytes(data, 0, data.length, buffer, 0);
            if (last) {
                length += cipher.doFinal(buffer, length);
            }
            out.setByteArray(Arrays.copyOf(buffer, length));
            return OK;
        } catch (DataLengthException e) {
            return ResultCode.SAR_INDATALENERR.value();
        } catch (InvalidCipherTextException e) {
            return ResultCode.SAR_DECRYPTERR.value();
        }
    }

    /** SM4 CBC-MAC of everything given since MacInit: the last cipher block. */
    static int macFinal(Mac mac, ByteArray out) {
        byte[] data = mac.data.toByteArray();
        mac.data.reset();
        if (mac.padding) {
            data = PaddingType.PKCS5Pad(data);
        } else if (data.length == 0 || data.length % 16 != 0) {
            return ResultCode.SAR_INDATALENERR.value();
        }
        BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
        cbc.init(true, new ParametersWithIV(new KeyParameter(mac.key), mac.iv));
        byte[] block = new byte[16];
        for (int i = 0; i < data.length; i += 16) {
            cbc.processBlock(data, i, block, 0);
        }
        out.setByteArray(block);
        return OK;
    }

    // ---- Device, applications, containers ----

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void Finalize() {
        initialized = false;
    }

    @Implementation
    protected int InitializeJNI(String filesDir, String downloadDir) {
        initialized = true;
        return OK;
    }

    @Implementation
    protected int CheckCallingAppDirectory(String packageName) {
        if (!initialized) {
            return ResultCode.SAR_NOTINITIALIZEERR.value();
        }
        return (packageName == null || packageName.isEmpty()) ? ResultCode.SAR_INVALIDPARAMERR.value() : OK;
    }

    /** Names of the applications under "directory/", without that prefix. */
    @Implementation
    protected int EnumApplications(String directory, List result) {
        String prefix = directory + "/";
        for (String name : apps.keySet()) {
            if (name.startsWith(prefix)) {
                result.add(name.substring(prefix.length()));
            }
        }
        return OK;
    }

    @Implementation
    protected int CreateApplication(String appName, String adminPIN, int adminRetryCount, String userPIN, int userRetryCount, int mode, Handle phApplicationHandle) {
        if (apps.containsKey(appName)) {
            return SAR_APPLICATION_EXISTS;
        }
        App app = new App();
        apps.put(appName, app);
        phApplicationHandle.setHandle(open(app));
        return OK;
    }

    @Implementation
    protected int OpenApplication(String appName, Handle phApplicationHandle) {
        App app = apps.get(appName);
        if (app == null) {
            return SAR_APPLICATION_NOT_EXISTS;
        }
        phApplicationHandle.setHandle(open(app));
        return OK;
    }

    @Implementation
    protected int CloseApplication(int applicationHandle) {
        return get(applicationHandle, App.class) != null && handles.remove(applicationHandle) != null ? OK : SAR_INVALIDHANDLEERR;
    }

    @Implementation
    protected int DeleteApplication(String appName) {
        return apps.remove(appName) != null ? OK : SAR_APPLICATION_NOT_EXISTS;
    }

    @Implementation
    protected int EnumContainers(int applicationHandle, List result) {
        App app = get(applicationHandle, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        result.addAll(app.containers.keySet());
        return OK;
    }

    /** GM/T 0016 has no code for a duplicate or missing container: both are SAR_INVALIDPARAMERR. */
    @Implementation
    protected int CreateContainer(int applicationHandle, String containerName, Handle phContainerHandle) {
        App app = get(applicationHandle, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (app.containers.containsKey(containerName)) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        Container container = new Container();
        app.containers.put(containerName, container);
        phContainerHandle.setHandle(open(container));
        return OK;
    }

    @Implementation
    protected int OpenContainer(int applicationHandle, String containerName, Handle phContainerHandle) {
        App app = get(applicationHandle, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        Container container = app.containers.get(containerName);
        if (container == null) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        phContainerHandle.setHandle(open(container));
        return OK;
    }

    @Implementation
    protected int CloseContainer(int containerHandle) {
        return get(containerHandle, Container.class) != null && handles.remove(containerHandle) != null ? OK : SAR_INVALIDHANDLEERR;
    }

    @Implementation
    protected int DeleteContainer(int applicationHandle, String containerName) {
        App app = get(applicationHandle, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        return app.containers.remove(containerName) != null ? OK : ResultCode.SAR_INVALIDPARAMERR.value();
    }

    @Implementation
    protected int GetContainerType(int containerHandle, Int containerType) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        containerType.setInt(c.type);
        return OK;
    }

    /** Frees a hash, session key, MAC or agreement handle. */
    @Implementation
    protected int CloseHandle(int parentHandle, int handle) {
        Object object = handles.get(handle);
        if (object == null || object instanceof App || object instanceof Container) {
            return SAR_INVALIDHANDLEERR;
        }
        handles.remove(handle);
        return OK;
    }

    // ---- Files (in a container; read and write need the data key) ----

    @Implementation
    protected int CreateFile(int containerHandle, String fileName, int bufferSize, int readRights, int writeRights) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.files.containsKey(fileName)) {
            return SAR_FILE_ALREADY_EXIST;
        }
        FileEntry file = new FileEntry();
        file.data = new byte[bufferSize];
        file.readRights = readRights;
        file.writeRights = writeRights;
        c.files.put(fileName, file);
        return OK;
    }

    /** Reads at most byteToRead bytes from offset, fewer at the end of the file. */
    @Implementation
    protected int ReadFile(int containerHandle, String fileName, int offset, int byteToRead, ByteArray buffer) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        FileEntry file = c.files.get(fileName);
        if (file == null) {
            return SAR_FILE_NOT_EXIST;
        }
        if (!c.dataKeyLoaded) {
            return ResultCode.SAR_DATAKEYERR.value();
        }
        if (offset > file.data.length) {
            return ResultCode.SAR_INDATALENERR.value();
        }
        buffer.setByteArray(Arrays.copyOfRange(file.data, offset, Math.min(file.data.length, offset + byteToRead)));
        return OK;
    }

    @Implementation
    protected int WriteFile(int containerHandle, String fileName, int offset, byte[] buffer, int byteToWrite) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        FileEntry file = c.files.get(fileName);
        if (file == null) {
            return SAR_FILE_NOT_EXIST;
        }
        if (!c.dataKeyLoaded) {
            return ResultCode.SAR_DATAKEYERR.value();
        }
        if (offset + byteToWrite > file.data.length) {
            return ResultCode.SAR_INDATALENERR.value();
        }
        System.arraycopy(buffer, 0, file.data, offset, byteToWrite);
        return OK;
    }

    @Implementation
    protected int DeleteFile(int containerHandle, String fileName) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        return c.files.remove(fileName) != null ? OK : SAR_FILE_NOT_EXIST;
    }

    @Implementation
    protected int GetFileInfo(int containerHandle, String fileName, FileAttribute fileAttributes) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        FileEntry file = c.files.get(fileName);
        if (file == null) {
            return SAR_FILE_NOT_EXIST;
        }
        fileAttributes.setFileName(fileName);
        fileAttributes.setFileSize(file.data.length);
        fileAttributes.setReadRights(file.readRights);
        fileAttributes.setWriteRights(file.writeRights);
        return OK;
    }

    @Implementation
    protected int EnumFiles(int containerHandle, List result) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        result.addAll(c.files.keySet());
        return OK;
    }

    // ---- Data encryption key (per container, guarded by the key's PIN) ----

    @Implementation
    protected int CheckDataEncryptionKeyStatus(int containerHandle) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        return c.dataKeyLoaded ? OK : ResultCode.SAR_DATAKEYERR.value();
    }

    @Implementation
    protected int RestoreDataEncryptionKey(int containerHandle, String pin) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.signQ == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        if (!pinMatches(c, pin)) {
            return ResultCode.SAR_PININCORRECT.value();
        }
        c.dataKeyLoaded = true;
        return OK;
    }

    @Implementation
    protected int EraseDataEncryptionKey(int containerHandle) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        c.dataKeyLoaded = false;
        return OK;
    }

    // ---- Local SM2 sign key ----

    @Implementation
    protected int GenECCKeyPair(int containerHandle, String pin, int keySpec, ECCPublicKeyBlob publicKey) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (keySpec != Algorithm.SGD_SM2_1_ID) {
            return ResultCode.SAR_NOTSUPPORTALG.value();
        }
        if (c.signQ != null) {
            return ResultCode.SAR_KEYALREADYEXISTS.value();
        }
        c.signD = newPrivateKey();
        c.signQ = publicPoint(c.signD);
        c.pin = pin;
        c.type = ContainerType.SM2_LOCAL.value();
        c.dataKeyLoaded = false;
        fill(publicKey, c.signQ);
        return OK;
    }

    @Implementation
    protected int CheckKeyPairExistence(int containerHandle, boolean signKey) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        return (signKey ? c.signQ : c.encKeyQ()) != null ? OK : ResultCode.SAR_KEYNOTFOUNDERR.value();
    }

    /** 65 bytes: 04 || X || Y. */
    @Implementation
    protected int ExportPublicKey(int containerHandle, boolean signKey, ByteArray publicKey) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        ECPoint q = signKey ? c.signQ : c.encKeyQ();
        if (q == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        publicKey.setByteArray(q.getEncoded(false));
        return OK;
    }

    @Implementation
    protected int VerifySignKeyPIN(int containerHandle, String pin) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.signQ == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        return pinMatches(c, pin) ? OK : ResultCode.SAR_PININCORRECT.value();
    }

    @Implementation
    protected int ChangeSignKeyPIN(int containerHandle, String oldPIN, String newPIN) {
        int result = VerifySignKeyPIN(containerHandle, oldPIN);
        if (result == OK) {
            get(containerHandle, Container.class).pin = newPIN;
        }
        return result;
    }

    /** Signs a 32-byte digest as it is. */
    @Implementation
    protected int ECCSignData(int containerHandle, String pin, byte[] data, ECCSignatureBlob sign) {
        int result = VerifySignKeyPIN(containerHandle, pin);
        if (result != OK) {
            return result;
        }
        if (data.length != 32) {
            return ResultCode.SAR_INDATALENERR.value();
        }
        sign(get(containerHandle, Container.class).signD, data, sign);
        return OK;
    }

    /** Signs SM3(Z || data), Z from the sign public key and the SM2 default id. */
    @Implementation
    protected int ECCHashAndSignData(int containerHandle, String pin, byte[] data, ECCSignatureBlob sign) {
        int result = VerifySignKeyPIN(containerHandle, pin);
        if (result != OK) {
            return result;
        }
        Container c = get(containerHandle, Container.class);
        sign(c.signD, sm3(z(c.signQ, DEFAULT_ID), data), sign);
        return OK;
    }

    @Implementation
    protected int ECCVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob sign) {
        ECPoint q = point(publicKey);
        if (q == null || !sign.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        return verify(q, data, sign) ? OK : ResultCode.SAR_FAIL.value();
    }

    @Implementation
    protected int ECCHashAndVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob sign) {
        ECPoint q = point(publicKey);
        if (q == null || !sign.isValid()) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        return verify(q, sm3(z(q, DEFAULT_ID), data), sign) ? OK : ResultCode.SAR_FAIL.value();
    }

    @Implementation
    protected int ExtECCEncrypt(ECCPublicKeyBlob publicKey, byte[] bytesPlain, ECCCipherBlob cipherData) {
        ECPoint q = point(publicKey);
        if (q == null || bytesPlain.length == 0) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        try {
            cipherData.readFromByteArray(sm2(true, new ECPublicKeyParameters(q, DOMAIN), bytesPlain));
            return OK;
        } catch (InvalidCipherTextException e) {
            return ResultCode.SAR_FAIL.value();
        }
    }

    @Implementation
    protected int ECCDecrypt(int containerHandle, ECCCipherBlob cipherData, ByteArray plainBlob) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!c.dataKeyLoaded) {
            return ResultCode.SAR_DATAKEYERR.value();
        }
        return decrypt(c.encKeyD(), cipherData.toByteArray(), plainBlob);
    }

    /** Decrypts with the sign key pair. */
    @Implementation
    protected int ECCDecryptBySignKeyPair(int containerHandle, String pin, ECCCipherBlob cipherData, ByteArray plainBlob) {
        int result = VerifySignKeyPIN(containerHandle, pin);
        if (result != OK) {
            return result;
        }
        return decrypt(get(containerHandle, Container.class).signD, cipherData.toByteArray(), plainBlob);
    }

    /** Ciphertext 04 || X || Y || HASH || Cipher with a raw 32-byte private key. */
    @Implementation
    protected int SM2Decrypt(byte[] prvKey, byte[] bytesCipher, ByteArray bytesPlain) {
        return decrypt(new BigInteger(1, prvKey), bytesCipher, bytesPlain);
    }

    /** A raw key pair: X || Y into the 64-byte buffer, the private scalar into the 32-byte one. */
    @Implementation
    protected int GenerateECCKeyPair(byte[] publicKey, byte[] privateKey) {
        BigInteger d = newPrivateKey();
        byte[] q = publicPoint(d).getEncoded(false);
        System.arraycopy(q, 1, publicKey, 0, 64);
        System.arraycopy(fixed32(d), 0, privateKey, 0, 32);
        return OK;
    }

    @Implementation
    protected int GenRandom(byte[] buffer) {
        RANDOM.nextBytes(buffer);
        return OK;
    }

    @Implementation
    protected int ImportCertificate(int containerHandle, boolean signKey, byte[] cert) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (signKey) {
            c.signCert = cert.clone();
        } else {
            c.encCert = cert.clone();
        }
        return OK;
    }

    @Implementation
    protected int ExportCertificate(int containerHandle, boolean signKey, ByteArray cert) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] data = signKey ? c.signCert : c.encCert;
        if (data == null) {
            return SAR_CERTNOTFOUNDERR;
        }
        cert.setByteArray(data.clone());
        return OK;
    }

    /**
     * Imports the encryption key pair of an envelope: the private key (32 bytes, or 64 with the key
     * in the last 32 as GM/T 0016 lays it out) SM4-encrypted under sessionKey (ECB, or CBC with a
     * zero IV), checked against the envelope's public key.
     */
    @Implementation
    protected int ImportECCKeyPairWithSessionKey(int containerHandle, EnvelopedKeyBlob keyPairData, byte[] sessionKey) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!c.dataKeyLoaded) {
            return ResultCode.SAR_DATAKEYERR.value();
        }
        byte[] encrypted = keyPairData.getEncryptedPriKey();
        ECPoint q = point(keyPairData.getPubKey());
        if (sessionKey == null || sessionKey.length != 16 || (encrypted.length != 32 && encrypted.length != 64) || q == null) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        boolean cbc = keyPairData.getSymmAlgID() == Algorithm.SGD_SM4_CBC_ID;
        BlockCipher mode = cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine();
        mode.init(false, cbc ? new ParametersWithIV(new KeyParameter(sessionKey), new byte[16]) : new KeyParameter(sessionKey));
        byte[] plain = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; i += 16) {
            mode.processBlock(encrypted, i, plain, i);
        }
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(plain, plain.length - 32, plain.length));
        if (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0 || !publicPoint(d).equals(q)) {
            return ResultCode.SAR_DECRYPTERR.value();
        }
        c.encD = d;
        c.encQ = q;
        return OK;
    }

    /** Local backup of the sign key: SM4-ECB under pinKey(PIN) of d || X || Y (96 bytes). */
    @Implementation
    protected int BackupSignKeyData(int containerHandle, ByteArray backupData) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.signD == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        byte[] plain = new byte[96];
        System.arraycopy(fixed32(c.signD), 0, plain, 0, 32);
        System.arraycopy(c.signQ.getEncoded(false), 1, plain, 32, 64);
        backupData.setByteArray(sm4(true, pinKey(c.pin), plain));
        return OK;
    }

    /** Restores a local backup into a container without a key; a wrong PIN gives SAR_PININCORRECT. */
    @Implementation
    protected int RestoreSignKeyData(int containerHandle, String pin, byte[] backupData) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.signQ != null) {
            return ResultCode.SAR_KEYALREADYEXISTS.value();
        }
        if (backupData == null || backupData.length != 96) {
            return ResultCode.SAR_KEYBACKUPDATAERR.value();
        }
        byte[] plain = sm4(false, pinKey(pin), backupData);
        BigInteger d = new BigInteger(1, Arrays.copyOf(plain, 32));
        if (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0
                || !Arrays.equals(publicPoint(d).getEncoded(false), 1, 65, plain, 32, 96)) {
            return ResultCode.SAR_PININCORRECT.value();
        }
        c.signD = d;
        c.signQ = publicPoint(d);
        c.pin = pin;
        c.type = ContainerType.SM2_LOCAL.value();
        c.dataKeyLoaded = false;
        return OK;
    }

    // ---- Digest ----

    /** SM3; with a public key, the hash starts with Z of that key and the id (default id if none). */
    @Implementation
    protected int DigestInit(int algId, ECCPublicKeyBlob publicKey, byte[] bytesID, Handle hashHandle) {
        if (algId != Algorithm.SGD_SM3_ID) {
            return ResultCode.SAR_NOTSUPPORTALG.value();
        }
        Hash hash = new Hash();
        if (publicKey != null) {
            ECPoint q = point(publicKey);
            if (q == null) {
                return ResultCode.SAR_INVALIDPARAMERR.value();
            }
            hash.z = z(q, bytesID != null ? bytesID : DEFAULT_ID);
        }
        hash.start();
        hashHandle.setHandle(open(hash));
        return OK;
    }

    @Implementation
    protected int DigestUpdate(int hashHandle, byte[] bytesData) {
        Hash hash = get(hashHandle, Hash.class);
        if (hash == null) {
            return SAR_INVALIDHANDLEERR;
        }
        hash.digest.update(bytesData, 0, bytesData.length);
        return OK;
    }

    @Implementation
    protected int DigestFinal(int hashHandle, ByteArray bytesHash) {
        Hash hash = get(hashHandle, Hash.class);
        if (hash == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] out = new byte[32];
        hash.digest.doFinal(out, 0);
        hash.start();
        bytesHash.setByteArray(out);
        return OK;
    }

    @Implementation
    protected int Digest(int hashHandle, byte[] bytesData, ByteArray bytesHash) {
        int result = DigestUpdate(hashHandle, bytesData);
        return result == OK ? DigestFinal(hashHandle, bytesHash) : result;
    }

    // ---- Session keys, SM4 and MAC ----

    /** Makes a random SM4 key and wraps it to publicKey: 113 bytes as a cipher blob. */
    @Implementation
    protected int ECCExportSessionKey(int containerHandle, int algId, ECCPublicKeyBlob publicKey, ECCCipherBlob cipherData, Handle sessionKeyHandle) {
        if (get(containerHandle, Container.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        ECPoint q = point(publicKey);
        if (q == null) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        try {
            byte[] wrapped = sm2(true, new ECPublicKeyParameters(q, DOMAIN), key);
            int result = newSessionKey(algId, key, sessionKeyHandle);
            if (result == OK) {
                cipherData.readFromByteArray(wrapped);
            }
            return result;
        } catch (InvalidCipherTextException e) {
            return ResultCode.SAR_FAIL.value();
        }
    }

    /** Unwraps a 113-byte SM2-wrapped SM4 key with the container's encryption-side key. */
    @Implementation
    protected int ImportSessionKey(int containerHandle, int keySpec, byte[] wrappedKey, Handle keyHandle) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!c.dataKeyLoaded) {
            return ResultCode.SAR_DATAKEYERR.value();
        }
        ByteArray key = new ByteArray();
        int result = decrypt(c.encKeyD(), wrappedKey, key);
        if (result != OK) {
            return result;
        }
        return key.getByteArray().length == 16 ? newSessionKey(keySpec, key.getByteArray(), keyHandle) : ResultCode.SAR_INVALIDPARAMERR.value();
    }

    /** ECB or CBC by the key's algorithm; CBC takes the IV from the parameter. */
    @Implementation
    protected int EncryptInit(int sessionKeyHandle, BlockCipherParam encryptionParam) {
        SessionKey key = get(sessionKeyHandle, SessionKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        key.encrypt = initCipher(key, encryptionParam, true);
        return key.encrypt != null ? OK : ResultCode.SAR_INVALIDPARAMERR.value();
    }

    @Implementation
    protected int Encrypt(int sessionKeyHandle, byte[] bytesPlain, ByteArray cipherBlob) {
        SessionKey key = get(sessionKeyHandle, SessionKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        int result = process(key.encrypt, bytesPlain, true, cipherBlob);
        key.encrypt = null;
        return result;
    }

    @Implementation
    protected int EncryptUpdate(int sessionKeyHandle, byte[] bytesPlain, ByteArray encryptMessage) {
        SessionKey key = get(sessionKeyHandle, SessionKey.class);
        return key == null ? SAR_INVALIDHANDLEERR : process(key.encrypt, bytesPlain, false, encryptMessage);
    }

    @Implementation
    protected int EncryptFinal(int sessionKeyHandle, ByteArray encryptMessage) {
        return Encrypt(sessionKeyHandle, new byte[0], encryptMessage);
    }

    @Implementation
    protected int DecryptInit(int sessionKeyHandle, BlockCipherParam encryptParam) {
        SessionKey key = get(sessionKeyHandle, SessionKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        key.decrypt = initCipher(key, encryptParam, false);
        return key.decrypt != null ? OK : ResultCode.SAR_INVALIDPARAMERR.value();
    }

    @Implementation
    protected int Decrypt(int sessionKeyHandle, byte[] buffer, ByteArray plainBlob) {
        SessionKey key = get(sessionKeyHandle, SessionKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        int result = process(key.decrypt, buffer, true, plainBlob);
        key.decrypt = null;
        return result;
    }

    @Implementation
    protected int DecryptUpdate(int sessionKeyHandle, byte[] bytesEncrypt, ByteArray plainBlob) {
        SessionKey key = get(sessionKeyHandle, SessionKey.class);
        return key == null ? SAR_INVALIDHANDLEERR : process(key.decrypt, bytesEncrypt, false, plainBlob);
    }

    @Implementation
    protected int DecryptFinal(int sessionKeyHandle, ByteArray plainBlob) {
        return Decrypt(sessionKeyHandle, new byte[0], plainBlob);
    }

    /** SM4 CBC-MAC with the session key (called with the session key's handle), IV zero if none. */
    @Implementation
    protected int MacInit(int sessionKeyHandle, BlockCipherParam encryptParam, Handle macHandle) {
        SessionKey key = get(sessionKeyHandle, SessionKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] iv = encryptParam.getIV() != null ? encryptParam.getIV() : new byte[16];
        if (iv.length != 16) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        Mac mac = new Mac();
        mac.key = key.key;
        mac.iv = iv.clone();
        mac.padding = PaddingType.PKCS5Padding == encryptParam.getPaddingType();
        macHandle.setHandle(open(mac));
        return OK;
    }

    @Implementation
    protected int MacUpdate(int macHandle, byte[] buffer) {
        Mac mac = get(macHandle, Mac.class);
        if (mac == null) {
            return SAR_INVALIDHANDLEERR;
        }
        mac.data.write(buffer, 0, buffer.length);
        return OK;
    }

    @Implementation
    protected int MacFinal(int macHandle, ByteArray mac) {
        Mac state = get(macHandle, Mac.class);
        return state == null ? SAR_INVALIDHANDLEERR : macFinal(state, mac);
    }

    @Implementation
    protected int Mac(int macHandle, byte[] buffer, ByteArray mac) {
        int result = MacUpdate(macHandle, buffer);
        return result == OK ? MacFinal(macHandle, mac) : result;
    }

    // ---- Key agreement (SM2 key exchange, 128-bit session key) ----

    /** Sponsor: a temporary key pair; its public half goes to publicKey. */
    @Implementation
    protected int GenerateAgreementDataWithECC(int containerHandle, int algId, ECCPublicKeyBlob publicKey, byte[] bytesID, Handle agreementHandle) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.encKeyQ() == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        if (!isSm4(algId)) {
            return ResultCode.SAR_NOTSUPPORTALG.value();
        }
        Agreement agreement = new Agreement();
        agreement.container = c;
        agreement.algId = algId;
        agreement.id = bytesID.clone();
        agreement.r = newPrivateKey();
        fill(publicKey, publicPoint(agreement.r));
        agreementHandle.setHandle(open(agreement));
        return OK;
    }

    /** Sponsor: the session key from the responder's public key, temporary public key and id. */
    @Implementation
    protected int GenerateKeyWithECC(int agreementHandle, ECCPublicKeyBlob serverPublicKey, ECCPublicKeyBlob serverTempPublicKey, byte[] serverIdentifier, Handle phKeyHandle) {
        Agreement agreement = get(agreementHandle, Agreement.class);
        if (agreement == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!agreement.container.dataKeyLoaded) {
            return ResultCode.SAR_DATAKEYERR.value();
        }
        ECPoint peer = point(serverPublicKey);
        ECPoint peerTemp = point(serverTempPublicKey);
        if (peer == null || peerTemp == null) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        byte[] key = exchange(true, agreement.container, agreement.r, agreement.id, peer, peerTemp, serverIdentifier);
        return newSessionKey(agreement.algId, key, phKeyHandle);
    }

    /**
     * Responder: publicKey1/publicKey2 are the sponsor's public and temporary public keys, publicKey3
     * receives the responder's temporary public key; bytesID1 is the responder's id, bytesID2 the
     * sponsor's.
     */
    @Implementation
    protected int GenerateAgreementDataAndKeyWithECC(int containerHandle, int algId, ECCPublicKeyBlob publicKey1, ECCPublicKeyBlob publicKey2,
                                                     ECCPublicKeyBlob publicKey3, byte[] bytesID1, byte[] bytesID2, Handle sessionKeyHandle) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.encKeyQ() == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        if (!c.dataKeyLoaded) {
            return ResultCode.SAR_DATAKEYERR.value();
        }
        ECPoint sponsor = point(publicKey1);
        ECPoint sponsorTemp = point(publicKey2);
        if (sponsor == null || sponsorTemp == null) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        if (!isSm4(algId)) {
            return ResultCode.SAR_NOTSUPPORTALG.value();
        }
        BigInteger r = newPrivateKey();
        byte[] key = exchange(false, c, r, bytesID1, sponsor, sponsorTemp, bytesID2);
        fill(publicKey3, publicPoint(r));
        return newSessionKey(algId, key, sessionKeyHandle);
    }

    // ---- Co-operative natives ----
    // The client side of the key scheme KeyServerStub describes (client share d1, server share d2,
    // (1+d)^-1 = d1*d2 mod n, P = d1^-1*D2 - G with D2 = d2^-1*G from the server). The PIN guards
    // d1: the two 32-byte key halves a, b (the server's backup data) hold s = b XOR SM3(PIN || a),
    // the 64-byte digest SM3(s || 0) || SM3(s || 1) tells the right PIN, d1 = share(s, 2); the
    // encryption key pair is share(s, 3). The PIN info cipher for an admin holds s || SM3(s).
    // The natives take a and b as redundancy and binMsg, and the PIN as pin (oldPIN and newPIN for a change).

    /** The local part just made (a, b, digest, s), used by the next GenerateSignKeyWithRandom. */
    static byte[][] localPart;

    static byte[] secret(String pin, byte[] a, byte[] b) {
        byte[] s = sm3(pin.getBytes(StandardCharsets.UTF_8), a);
        for (int i = 0; i < 32; i++) {
            s[i] ^= b[i];
        }
        return s;
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    static byte[] coopDigest(byte[] s) {
        return concat(sm3(s, new byte[]{0}), sm3(s, new byte[]{1}));
    }

    static BigInteger share(byte[] s, int label) {
        return new BigInteger(1, sm3(s, new byte[]{(byte) label})).mod(DOMAIN.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    /** d1 of the container's co-operative key for this PIN, null for a wrong PIN or no such key. */
    static BigInteger clientShare(Container c, String pin) {
        if (c.coopA == null || pin == null) {
            return null;
        }
        byte[] s = secret(pin, c.coopA, c.coopB);
        return Arrays.equals(coopDigest(s), c.coopDigest) ? share(s, 2) : null;
    }

    /** verify receives the digest of (PIN, a, b); pinInfoCipher the PIN info cipher when an admin key is given. */
    @Implementation
    protected int GenerateSignKeyLocalPart(String pin, byte[] redundancy, byte[] binMsg, byte[] verify, byte[] publicKeyData, ByteArray pinInfoCipher) {
        if (pin == null || redundancy.length != 32 || binMsg.length != 32 || verify.length != 64) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        byte[] s = secret(pin, redundancy, binMsg);
        byte[] digest = coopDigest(s);
        byte[] pinInfo = new byte[0];
        if (publicKeyData != null) {
            ECCPublicKeyBlob admin = new ECCPublicKeyBlob();
            admin.readFromByteArray(publicKeyData);
            ECPoint q = point(admin);
            if (q == null) {
                return ResultCode.SAR_INVALIDPARAMERR.value();
            }
            try {
                pinInfo = sm2(true, new ECPublicKeyParameters(q, DOMAIN), concat(s, sm3(s)));
            } catch (InvalidCipherTextException e) {
                return ResultCode.SAR_FAIL.value();
            }
        }
        System.arraycopy(digest, 0, verify, 0, 64);
        pinInfoCipher.setByteArray(pinInfo);
        localPart = new byte[][]{redundancy.clone(), binMsg.clone(), digest, s};
        return OK;
    }

    /** Makes the container's co-operative key from the local part and the server's D2 (signKeyRawData). */
    @Implementation
    protected int GenerateSignKeyWithRandom(int containerHandle, String signKeyId, byte[] signKeyRawData, String appId, String appSecret, String serverUrl, ECCPublicKeyBlob publicKey) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[][] part = localPart;
        localPart = null;
        if (part == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        try {
            ECPoint d2 = DOMAIN.getCurve().decodePoint(signKeyRawData);
            ECPoint q = d2.multiply(share(part[3], 2).modInverse(DOMAIN.getN())).subtract(DOMAIN.getG()).normalize();
            byte[] dataKey = new byte[16];
            RANDOM.nextBytes(dataKey);
            c.dataKeyCipher = new ECCCipherBlob();
            c.dataKeyCipher.readFromByteArray(sm2(true, new ECPublicKeyParameters(q, DOMAIN), dataKey));
            c.signQ = q;
        } catch (InvalidCipherTextException | RuntimeException e) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        c.signD = null;
        c.pin = null;
        c.keyId = signKeyId;
        c.type = ContainerType.SM2_COOP.value();
        c.coopA = part[0];
        c.coopB = part[1];
        c.coopDigest = part[2];
        c.appId = appId;
        c.appSecret = appSecret;
        c.servers = serverUrl;
        if (c.encD == null) {
            c.encD = share(part[3], 3);
            c.encQ = publicPoint(c.encD);
        }
        c.dataKeyLoaded = false;
        fill(publicKey, c.signQ);
        return OK;
    }

    /** sessionKey receives k1, initialData Q1 = k1*G (65 bytes) || e (32 bytes). */
    @Implementation
    protected int SM2CoSignInitialize(int containerHandle, byte[] data, ByteArray sessionKey, ByteArray initialData, boolean primalData) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.signQ == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        byte[] e = primalData ? sm3(z(c.signQ, DEFAULT_ID), data) : data;
        if (e.length != 32) {
            return ResultCode.SAR_INDATALENERR.value();
        }
        BigInteger k1 = newPrivateKey();
        sessionKey.setByteArray(fixed32(k1));
        initialData.setByteArray(concat(publicPoint(k1).getEncoded(false), e));
        return OK;
    }

    /** serverData is r || s2 || s3; s = d1*(k1*s2 + s3) - r. */
    @Implementation
    protected int SM2CoSignIntegrate(int containerHandle, String pin, byte[] sessionKey, byte[] serverData, ECCSignatureBlob sign) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        BigInteger d1 = clientShare(c, pin);
        if (d1 == null) {
            return c.coopA == null ? ResultCode.SAR_KEYNOTFOUNDERR.value() : ResultCode.SAR_PININCORRECT.value();
        }
        if (serverData == null || serverData.length != 96) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(serverData, 0, 32));
        BigInteger s2 = new BigInteger(1, Arrays.copyOfRange(serverData, 32, 64));
        BigInteger s3 = new BigInteger(1, Arrays.copyOfRange(serverData, 64, 96));
        BigInteger s = d1.multiply(new BigInteger(1, sessionKey).multiply(s2).add(s3)).subtract(r).mod(DOMAIN.getN());
        if (s.signum() == 0) {
            return ResultCode.SAR_FAIL.value();
        }
        sign.setR(fixed32(r));
        sign.setS(fixed32(s));
        return OK;
    }

    /** sessionKey receives a random u, initialData u*C1 (65 bytes). */
    @Implementation
    protected int SM2CoDecryptInitialize(byte[] cipherDataX, byte[] cipherDataY, ByteArray sessionKey, ByteArray initialData) {
        ECPoint c1;
        try {
            c1 = DOMAIN.getCurve().validatePoint(new BigInteger(1, cipherDataX), new BigInteger(1, cipherDataY));
        } catch (RuntimeException e) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        BigInteger u = newPrivateKey();
        sessionKey.setByteArray(fixed32(u));
        initialData.setByteArray(c1.multiply(u).normalize().getEncoded(false));
        return OK;
    }

    /**
     * serverData is d2^-1*u*C1; d*C1 = (d1*u)^-1 * serverData - C1 then opens the cipher without the
     * C3 check. d1 is taken from whatever PIN is given: a wrong PIN gives another scalar and so other
     * bytes with SAR_OK, which is how the callers' PIN probe tells a wrong PIN.
     */
    @Implementation
    protected int SM2CoDecryptIntegrate(int containerHandle, String pin, byte[] sessionKey, ECCCipherBlob cipherData, byte[] serverData, ByteArray plainBlob) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.coopA == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        BigInteger d1 = share(secret(pin, c.coopA, c.coopB), 2);
        try {
            ECPoint c1 = DOMAIN.getCurve().validatePoint(new BigInteger(1, cipherData.getXCoordinate()), new BigInteger(1, cipherData.getYCoordinate()));
            BigInteger factor = d1.multiply(new BigInteger(1, sessionKey)).modInverse(DOMAIN.getN());
            ECPoint dC1 = DOMAIN.getCurve().decodePoint(serverData).multiply(factor).subtract(c1).normalize();
            // SM2's M = C2 XOR KDF(x2 || y2, klen) with (x2, y2) = d*C1; SM2's KDF is KDF2 with SM3.
            byte[] c2 = cipherData.getCipher();
            byte[] plain = new byte[c2.length];
            KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
            kdf.init(new KDFParameters(Arrays.copyOfRange(dC1.getEncoded(false), 1, 65), null));
            kdf.generateBytes(plain, 0, plain.length);
            for (int i = 0; i < plain.length; i++) {
                plain[i] ^= c2[i];
            }
            plainBlob.setByteArray(plain);
            return OK;
        } catch (RuntimeException e) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
    }

    /** pinInfo is the admin's plaintext of the PIN info cipher (s || SM3(s)); the new a, b go into redundancy, binMsg. */
    @Implementation
    protected int ResetSignKeyPINAndRandom(byte[] pinInfo, String newPIN, byte[] redundancy, byte[] binMsg, byte[] digest) {
        if (pinInfo.length != 64 || newPIN == null || redundancy.length != 32 || binMsg.length != 32) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        }
        byte[] s = Arrays.copyOf(pinInfo, 32);
        if (!Arrays.equals(coopDigest(s), digest)) {
            return ResultCode.SAR_PININCORRECT.value();
        }
        RANDOM.nextBytes(redundancy);
        System.arraycopy(secret(newPIN, redundancy, s), 0, binMsg, 0, 32);
        localPart = new byte[][]{redundancy.clone(), binMsg.clone(), digest.clone(), s};
        return OK;
    }

    /** The new a, b (redundancy, binMsg) wait for the server's consent. */
    @Implementation
    protected int ChangeSignKeyPINAndRandomWithServerCooperation(int containerHandle, String oldPIN, String newPIN, byte[] redundancy, byte[] binMsg) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (clientShare(c, oldPIN) == null) {
            return c.coopA == null ? ResultCode.SAR_KEYNOTFOUNDERR.value() : ResultCode.SAR_PININCORRECT.value();
        }
        byte[] s = secret(oldPIN, c.coopA, c.coopB);
        RANDOM.nextBytes(redundancy);
        System.arraycopy(secret(newPIN, redundancy, s), 0, binMsg, 0, 32);
        c.coopNewA = redundancy.clone();
        c.coopNewB = binMsg.clone();
        return OK;
    }

    @Implementation
    protected int ChangeSignKeyPINUpdateWithServerCooperation(int containerHandle) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.coopNewA == null) {
            return ResultCode.SAR_FAIL.value();
        }
        c.coopA = c.coopNewA;
        c.coopB = c.coopNewB;
        c.coopNewA = null;
        c.coopNewB = null;
        return OK;
    }

    /** The data key is kept SM2-encrypted to the co-operative public key; restoring it is a co-decryption. */
    @Implementation
    protected int RestoreDataEncryptionKeyInitializeWithServerCooperation(int containerHandle, ByteArray sessionKey, ByteArray initialData) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (c.dataKeyCipher == null) {
            return ResultCode.SAR_KEYNOTFOUNDERR.value();
        }
        return SM2CoDecryptInitialize(c.dataKeyCipher.getXCoordinate(), c.dataKeyCipher.getYCoordinate(), sessionKey, initialData);
    }

    @Implementation
    protected int RestoreDataEncryptionKeyIntegrateWithServerCooperation(int containerHandle, String pin, byte[] sessionKey, byte[] serverData) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (clientShare(c, pin) == null) {
            return c.coopA == null ? ResultCode.SAR_KEYNOTFOUNDERR.value() : ResultCode.SAR_PININCORRECT.value();
        }
        int result = SM2CoDecryptIntegrate(containerHandle, pin, sessionKey, c.dataKeyCipher, serverData, new ByteArray());
        c.dataKeyLoaded = result == OK;
        return result;
    }

    /** Called as (container, app id, app secret, "ip:port,..."). */
    @Implementation
    protected int SetServerAuthInfo(int containerHandle, String appId, String appSecret, String servers) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        c.appId = appId;
        c.appSecret = appSecret;
        c.servers = servers;
        return OK;
    }

    /** Fills app id, secret, servers and key id when the container has them; the device id stays. */
    @Implementation
    protected int GetServerAuthInfo(int containerHandle, iie.dcs.securecore.comm.ServerAuthInfo serverAuthInfo) {
        Container c = get(containerHandle, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!c.servers.isEmpty()) {
            serverAuthInfo.setAppID(c.appId);
            serverAuthInfo.setAppSecret(c.appSecret);
            serverAuthInfo.setServerListString(c.servers);
            serverAuthInfo.setKeyID(c.keyId);
        }
        return OK;
    }

    @Implementation
    protected String GetSignKeyID(int containerHandle) {
        Container c = get(containerHandle, Container.class);
        return c == null ? "" : c.keyId;
    }
}
