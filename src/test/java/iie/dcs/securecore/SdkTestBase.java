/*
 * Shared base for the SDK tests under Robolectric. Before each test it gets the device singleton,
 * initializes it against the Robolectric application and creates "TestApp". After each test it
 * disconnects the device and resets ShadowCoreLib, so every test starts from the same state.
 * Subclasses build containers that hold an SM2 sign key through keyContainer. They check device
 * output against BouncyCastle with sm4Ecb and bcVerify, and get an importable enveloped key pair
 * from envelope. code turns an expected SecureCoreException into its numeric code for assertions.
 */
package iie.dcs.securecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCKeyPairBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An initialized device with the application "TestApp" open; the token is dropped after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * keyContainer guards every sign key with this PIN; tests pass WRONG_PIN to reach the PIN
     * error paths.
     */
    static final String PIN = "12345678";
    static final String WRONG_PIN = "00000000";
    /**
     * BouncyCastle's SM2 curve parameters, used to decode device public keys and to build key
     * parameters for the cross-checks.
     */
    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    ILocalDevice device;
    ILocalApplication app;

    @Before
    public void openDevice() throws Exception {
        device = SecureCoreDevice.getInstance();
        // SAR_OK is asserted here, so a failed setup stops the test at once instead of failing
        // later in an unrelated call.
        assertEquals(ResultCode.SAR_OK, device.Initialize(RuntimeEnvironment.getApplication()));
        // Every test starts with "TestApp" created and open, so tests that count open applications
        // must include it.
        app = device.SKF_CreateApplication("TestApp");
    }

    @After
    public void closeDevice() {
        device.SKF_DisconnectDev();
        // The reset runs after the disconnect, so the next test starts from ShadowCoreLib's reset
        // state.
        ShadowCoreLib.reset();
    }

    ILocalContainer keyContainer(String name) throws Exception {
        ILocalContainer container = app.SKF_CreateContainer(name);
        // The sign key pair is generated under PIN with SM2. The filled public key blob is dropped
        // because callers export the key later with SKF_ExportPublicKey.
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, new ECCPublicKeyBlob()));
        return container;
    }

    static ECCPublicKeyBlob blob(byte[] publicKey) {
        ECCPublicKeyBlob blob = new ECCPublicKeyBlob();
        // Parses exported key bytes back into a blob, because SKF_ExtECCEncrypt takes a blob and
        // not raw bytes.
        blob.readFromByteArray(publicKey);
        return blob;
    }

    static byte[] sm4Ecb(byte[] key, byte[] data) {
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(key));
        byte[] out = new byte[data.length];
        // Plain ECB with no padding, so data.length must be a multiple of 16; a trailing partial
        // block makes processBlock throw.
        for (int i = 0; i < data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    /** The pair enveloped the standard way: private key SM4-ECB encrypted, session key wrapped to the sign key. */
    EnvelopedKeyBlob envelope(ILocalContainer container, ECCKeyPairBlob pair) throws Exception {
        byte[] sessionKey = device.SKF_GenRandom(16);
        byte[] privateKey = new byte[64];
        // The 32-byte private scalar fills the low half of a 64-byte buffer, after 32 zero bytes,
        // so the encrypted field is exactly four SM4 blocks.
        System.arraycopy(pair.getPrivateKey(), 0, privateKey, 32, 32);
        ECCCipherBlob wrapped = new ECCCipherBlob();
        // The session key is wrapped to the container's public key exported with flag true, which
        // the container must unwrap under PIN on import.
        device.SKF_ExtECCEncrypt(blob(container.SKF_ExportPublicKey(true)), sessionKey, wrapped);
        EnvelopedKeyBlob envelope = new EnvelopedKeyBlob();
        envelope.setSymmAlg(Algorithm.SGD_SM4_ECB);
        envelope.setEncryptedPriKey(sm4Ecb(sessionKey, privateKey));
        envelope.setPubKey(pair.getPublicKey());
        envelope.setECCCipherBlob(wrapped);
        return envelope;
    }

    static int code(ThrowingRunnable call) {
        // assertThrows fails the test if no SecureCoreException is thrown; otherwise the
        // exception's code is returned for comparison with ResultCode values.
        return assertThrows(SecureCoreException.class, call).getCode();
    }

    /** BouncyCastle's SM2 verification of SM3(Z || message), with the default id when id is null. */
    static boolean bcVerify(byte[] publicKey, byte[] id, byte[] message, ECCSignatureBlob signature) {
        ECPublicKeyParameters key = new ECPublicKeyParameters(SM2.getCurve().decodePoint(publicKey), new ECDomainParameters(SM2));
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        // Without a ParametersWithID, SM2Signer computes Z with its default user id.
        signer.init(false, null == id ? key : new ParametersWithID(key, id));
        signer.update(message, 0, message.length);
        // PlainDSAEncoding reads the bytes as fixed-length r followed by s, so this succeeds only
        // if toByteArray gives that layout.
        return signer.verifySignature(signature.toByteArray());
    }
}
