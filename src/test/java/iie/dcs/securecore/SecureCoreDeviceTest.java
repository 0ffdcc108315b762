/*
 * Tests the device-level calls: random bytes, raw SM2 key pairs with external encryption and
 * verification, the application lifecycle, the limit on open objects, and SM3 digests. Device
 * results are compared with BouncyCastle where a reference exists. Error paths are checked through
 * the returned ResultCode, or through code() for calls that throw. Each test relies on SdkTestBase
 * having opened "TestApp" and resetting the core afterwards.
 */
package iie.dcs.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCKeyPairBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ResultCode;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device, applications and digests. */
public class SecureCoreDeviceTest extends SdkTestBase {
    /**
     * This message is 20 UTF-8 bytes, so the digest test's split at byte 5 falls inside it.
     */
    private final byte[] message = "device level message".getBytes(StandardCharsets.UTF_8);

    @Test
    public void rawKeyPairEncryptsVerifiesAndDisconnects() throws Exception {
        byte[] random = device.SKF_GenRandom(32);
        assertEquals(32, random.length);

        ECCKeyPairBlob pair = device.generateECCKeyPair();
        assertTrue(pair.isValid());
        ECCCipherBlob cipher = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(pair.getPublicKey(), message, cipher));
        assertArrayEquals(message, device.SM2Decrypt(pair.getPrivateKey(), cipher.toByteArray()));
        // Decrypting with a fresh, unrelated private key must throw SAR_DECRYPTERR rather than
        // return wrong bytes.
        assertEquals(ResultCode.SAR_DECRYPTERR.value(), code(() -> device.SM2Decrypt(device.generateECCKeyPair().getPrivateKey(), cipher.toByteArray())));

        // A signature that BouncyCastle makes with the raw private key verifies on the device.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        // new BigInteger(1, ...) reads the key as unsigned, so a private key whose first bit is
        // set is not taken as negative.
        signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, pair.getPrivateKey()), new ECDomainParameters(SM2)));
        signer.update(message, 0, message.length);
        ECCSignatureBlob signature = new ECCSignatureBlob();
        signature.readFromByteArray(signer.generateSignature());
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(pair.getPublicKey(), message, signature));
        // The same signature over a different message gives SAR_FAIL, which shows the hash covers
        // the message.
        assertEquals(ResultCode.SAR_FAIL, device.SKF_ECCHashAndVerify(pair.getPublicKey(), "other".getBytes(), signature));
        // SKF_ECCVerify given the 20-byte message instead of a digest is expected to return
        // SAR_INVALIDPARAMERR.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, device.SKF_ECCVerify(pair.getPublicKey(), message, signature));

        assertTrue(device.setAdminPublicKey(pair.getPublicKey()));
        // After disconnect, the application handle reports SAR_ALREADYCLOSED and opening any
        // application throws SAR_NOTINITIALIZEERR, so Initialize must be called again before
        // further use.
        assertEquals(ResultCode.SAR_OK, device.SKF_DisconnectDev());
        assertEquals(ResultCode.SAR_ALREADYCLOSED, app.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_NOTINITIALIZEERR.value(), code(() -> device.SKF_OpenApplication("TestApp")));
    }

    @Test
    public void applicationsAreCreatedOpenedEnumeratedClosedAndDeleted() throws Exception {
        ILocalApplication second = device.SKF_CreateApplication("Second");
        // SKF_EnumApplication fills this raw List with names in creation order, and the equality
        // check below depends on that order.
        List names = new ArrayList();
        assertEquals(ResultCode.SAR_OK, device.SKF_EnumApplication(names));
        assertEquals(Arrays.asList("TestApp", "Second"), names);

        // While "Second" is open, opening it again throws and deleting it returns
        // SAR_APPLICATIONALREADYOPENED; it must be closed before either call works.
        assertEquals(ResultCode.SAR_APPLICATIONALREADYOPENED.value(), code(() -> device.SKF_OpenApplication("Second")));
        assertEquals(ResultCode.SAR_APPLICATIONALREADYOPENED, device.SKF_DeleteApplication("Second"));
        assertEquals(ResultCode.SAR_OK, second.SKF_CloseApplication());
        // A second close returns SAR_ALREADYCLOSED instead of throwing.
        assertEquals(ResultCode.SAR_ALREADYCLOSED, second.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_OK, device.SKF_OpenApplication("Second").SKF_CloseApplication());

        assertEquals(ResultCode.SAR_OK, device.SKF_DeleteApplication("Second"));
        // These two codes are compared with ShadowCoreLib's constants, not with ResultCode values.
        assertEquals(ShadowCoreLib.SAR_APPLICATION_NOT_EXISTS, code(() -> device.SKF_OpenApplication("Second")));
        assertEquals(ShadowCoreLib.SAR_APPLICATION_EXISTS, code(() -> device.SKF_CreateApplication("TestApp")));
        // A name containing a space is rejected.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR.value(), code(() -> device.SKF_CreateApplication("bad name")));
    }

    @Test
    public void atMostSixteenApplicationsAndHashesAreOpen() throws Exception {
        // With TestApp already open, the loop makes 16 open applications and 15 digest handles;
        // the extra DigestInit below makes 16 hashes.
        for (int i = 1; i < 16; i++) {
            device.SKF_CreateApplication("App" + i);
            device.SKF_DigestInit(Algorithm.SGD_SM3, null, null);
        }
        device.SKF_DigestInit(Algorithm.SGD_SM3, null, null);
        // The 17th application, whether created or opened, and the 17th hash each throw
        // SAR_MAXOPENEDCIPHEROBJCOUNT, so each kind has its own limit of 16. "App16" was never
        // created, so the count is checked before the name is looked up.
        assertEquals(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value(), code(() -> device.SKF_CreateApplication("App16")));
        assertEquals(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value(), code(() -> device.SKF_OpenApplication("App16")));
        assertEquals(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value(), code(() -> device.SKF_DigestInit(Algorithm.SGD_SM3, null, null)));
    }

    @Test
    public void sm3DigestMatchesBouncyCastleOneShotAndInParts() throws Exception {
        // BouncyCastle's SM3 over the whole message gives the 32-byte reference digest.
        SM3Digest sm3 = new SM3Digest();
        sm3.update(message, 0, message.length);
        byte[] expected = new byte[32];
        sm3.doFinal(expected, 0);

        assertArrayEquals(expected, device.SKF_DigestInit(Algorithm.SGD_SM3, null, null).SKF_Digest(message));
        IHash hash = device.SKF_DigestInit(Algorithm.SGD_SM3, null, null);
        // The split at byte 5 checks that separate updates add up to the same digest as one
        // SKF_Digest call.
        assertEquals(ResultCode.SAR_OK, hash.SKF_DigestUpdate(Arrays.copyOf(message, 5)));
        assertEquals(ResultCode.SAR_OK, hash.SKF_DigestUpdate(Arrays.copyOfRange(message, 5, message.length)));
        assertArrayEquals(expected, hash.SKF_DigestFinal());

        assertEquals(ResultCode.SAR_OK, hash.SKF_CloseHandle());
        // After SKF_CloseHandle, any use of the hash throws SAR_ALREADYCLOSED.
        assertEquals(ResultCode.SAR_ALREADYCLOSED.value(), code(() -> hash.SKF_Digest(message)));
        // A 4-byte id passed to DigestInit is rejected as an invalid parameter.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR.value(), code(() -> device.SKF_DigestInit(Algorithm.SGD_SM3, null, new byte[4])));
    }
}
