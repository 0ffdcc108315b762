/*
 * Tests SM4 session keys end to end. A key exported by one container to another's public key must
 * be imported there, and then both sides must encrypt, decrypt and MAC alike. A key wrapped
 * directly with SKF_ExtECCEncrypt must match BouncyCastle's SM4-ECB and CBC-MAC. Two containers
 * running SM2 key agreement must derive the same key. An encryption key pair enveloped by
 * SdkTestBase.envelope must import and then decrypt. Wrong PINs, bad lengths and closed handles
 * are checked for their error codes along the way.
 */
package iie.dcs.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCKeyPairBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.cls.ILocalAgreement;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.PaddingType;
import iie.dcs.securecore.data.ResultCode;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Session keys (SM4, MAC), key agreement and enveloped key pair import. */
public class SessionKeyTest extends SdkTestBase {
    /**
     * This is exactly 40 ASCII bytes, which is not a multiple of 16. PKCS5 padding therefore
     * brings the CBC ciphertext to 48 bytes, and the no-padding test uses only the first 32.
     */
    private final byte[] plain = "forty bytes of plain text for SM4 tests.".getBytes(StandardCharsets.US_ASCII);
    /**
     * 16 ASCII bytes, one SM4 block, used as the IV for CBC and for the MAC.
     */
    private final byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /**
     * iv may be null, as in the ECB and agreement tests.
     */
    private static BlockCipherParam param(byte[] iv, PaddingType padding) {
        BlockCipherParam param = new BlockCipherParam();
        param.setIV(iv);
        param.setPaddingType(padding);
        return param;
    }

    @Test
    public void exportedSessionKeyImportsInTheOtherContainerForCbcAndMac() throws Exception {
        // The sender needs no key pair of its own: it only wraps a new session key to the public
        // key the receiver exports with flag false.
        ILocalContainer sender = app.SKF_CreateContainer("Sender");
        ILocalContainer receiver = keyContainer("Receiver");
        ECCCipherBlob wrapped = new ECCCipherBlob();
        ISessionKey sent = sender.SKF_ECCExportSessionKey(Algorithm.SGD_SM4_CBC, blob(receiver.SKF_ExportPublicKey(false)), wrapped);
        // 113 is the expected serialized length of the wrapped key; an input one byte short is
        // rejected below.
        assertEquals(113, wrapped.toByteArray().length);
        ISessionKey received = receiver.SKF_ImportSessionKey(PIN, Algorithm.SGD_SM4_CBC, wrapped.toByteArray());

        BlockCipherParam param = param(iv, PaddingType.PKCS5Padding);
        assertEquals(ResultCode.SAR_OK, sent.SKF_EncryptInit(param));
        byte[] cipher = sent.SKF_Encrypt(plain);
        // 40 bytes plus PKCS5 padding fill three 16-byte blocks, giving 48.
        assertEquals(48, cipher.length);
        assertEquals(ResultCode.SAR_OK, received.SKF_DecryptInit(param));
        // Decrypting in uneven pieces of 20 and 28 bytes checks buffering across block boundaries.
        // DecryptFinal returns what remains after padding is removed, so all three outputs are
        // joined before the comparison.
        byte[] first = received.SKF_DecryptUpdate(Arrays.copyOf(cipher, 20));
        byte[] second = received.SKF_DecryptUpdate(Arrays.copyOfRange(cipher, 20, 48));
        byte[] last = received.SKF_DecryptFinal();
        byte[] joined = Arrays.copyOf(first, first.length + second.length + last.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        System.arraycopy(last, 0, joined, first.length + second.length, last.length);
        assertArrayEquals(plain, joined);

        // The sender's MAC in one call must equal the receiver's MAC built from two updates split
        // at byte 7, which shows both sides hold the same key.
        byte[] mac = sent.SKF_MacInit(param).SKF_Mac(plain);
        IMac parts = received.SKF_MacInit(param);
        assertEquals(ResultCode.SAR_OK, parts.SKF_MacUpdate(Arrays.copyOf(plain, 7)));
        assertEquals(ResultCode.SAR_OK, parts.SKF_MacUpdate(Arrays.copyOfRange(plain, 7, plain.length)));
        assertArrayEquals(mac, parts.SKF_MacFinal());

        // A wrong PIN makes the import throw SAR_DATAKEYERR. A 112-byte blob, one short of 113,
        // throws SAR_INVALIDPARAMERR.
        assertEquals(ResultCode.SAR_DATAKEYERR.value(), code(() -> receiver.SKF_ImportSessionKey(WRONG_PIN, Algorithm.SGD_SM4_CBC, wrapped.toByteArray())));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR.value(), code(() -> receiver.SKF_ImportSessionKey(PIN, Algorithm.SGD_SM4_CBC, new byte[112])));
        assertEquals(ResultCode.SAR_OK, received.SKF_CloseHandle());
        // After SKF_CloseHandle, the key object throws SAR_ALREADYCLOSED.
        assertEquals(ResultCode.SAR_ALREADYCLOSED.value(), code(() -> received.SKF_Decrypt(cipher)));
    }

    @Test
    public void importedKeyEncryptsAndMacsAsBouncyCastleDoes() throws Exception {
        ILocalContainer container = keyContainer("Known");
        byte[] key = device.SKF_GenRandom(16);
        ECCCipherBlob wrapped = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(blob(container.SKF_ExportPublicKey(false)), key, wrapped));
        // The imported key is the known 16 random bytes, so the device's output can be recomputed
        // with BouncyCastle.
        ISessionKey ecb = container.SKF_ImportSessionKey(PIN, Algorithm.SGD_SM4_ECB, wrapped.toByteArray());

        // Only the first 32 bytes, two whole blocks, are used, because NoPadding and sm4Ecb both
        // need a multiple of 16.
        byte[] blocks = Arrays.copyOf(plain, 32);
        BlockCipherParam noPadding = param(null, PaddingType.NoPadding);
        assertEquals(ResultCode.SAR_OK, ecb.SKF_EncryptInit(noPadding));
        assertArrayEquals(sm4Ecb(key, blocks), ecb.SKF_Encrypt(blocks));

        // A CBC-MAC over SM4 with a 128-bit MAC size is the last CBC block under iv. The device's
        // MAC must equal it for the same key, IV and NoPadding.
        CBCBlockCipherMac bcMac = new CBCBlockCipherMac(new SM4Engine(), 128);
        bcMac.init(new ParametersWithIV(new KeyParameter(key), iv));
        bcMac.update(blocks, 0, blocks.length);
        byte[] expected = new byte[16];
        bcMac.doFinal(expected, 0);
        // The MAC comes from the same key object imported for ECB, with its own IV in the param.
        assertArrayEquals(expected, ecb.SKF_MacInit(param(iv, PaddingType.NoPadding)).SKF_Mac(blocks));
    }

    @Test
    public void agreementGivesSponsorAndResponderTheSameKey() throws Exception {
        ILocalContainer sponsor = keyContainer("Sponsor");
        ILocalContainer responder = keyContainer("Responder");
        byte[] sponsorId = "sponsor".getBytes(StandardCharsets.US_ASCII);
        byte[] responderId = "responder".getBytes(StandardCharsets.US_ASCII);

        ECCPublicKeyBlob sponsorTemp = new ECCPublicKeyBlob();
        // Sponsor step one fills sponsorTemp with a temporary public key and returns an agreement
        // handle, which is kept until the responder's data arrives.
        ILocalAgreement agreement = sponsor.SKF_GenerateAgreementDataWithECC(Algorithm.SGD_SM4_ECB, sponsorTemp, sponsorId);
        ECCPublicKeyBlob responderTemp = new ECCPublicKeyBlob();
        // In one call, the responder takes the sponsor's public key, temporary key and id, fills
        // responderTemp and returns its own session key.
        ISessionKey responderKey = responder.SKF_GenerateAgreementDataAndKeyWithECC(PIN, Algorithm.SGD_SM4_ECB,
                blob(sponsor.SKF_ExportPublicKey(false)), sponsorTemp, responderTemp, responderId, sponsorId);
        ECCPublicKeyBlob responderPublic = blob(responder.SKF_ExportPublicKey(false));
        // In sponsor step two, a wrong PIN throws SAR_DATAKEYERR and the agreement stays usable
        // for the correct PIN on the next line.
        assertEquals(ResultCode.SAR_DATAKEYERR.value(), code(() -> agreement.SKF_GenerateKeyWithECC(WRONG_PIN, responderPublic, responderTemp, responderId)));
        ISessionKey sponsorKey = agreement.SKF_GenerateKeyWithECC(PIN, responderPublic, responderTemp, responderId);

        BlockCipherParam param = param(null, PaddingType.PKCS5Padding);
        // The same padding with no IV is used on both sides, so the responder recovers the
        // plaintext only if both sides derived the same key.
        sponsorKey.SKF_EncryptInit(param);
        byte[] cipher = sponsorKey.SKF_Encrypt(plain);
        responderKey.SKF_DecryptInit(param);
        assertArrayEquals(plain, responderKey.SKF_Decrypt(cipher));

        // A 33-byte id throws SAR_INDATALENERR.
        assertEquals(ResultCode.SAR_INDATALENERR.value(), code(() -> sponsor.SKF_GenerateAgreementDataWithECC(Algorithm.SGD_SM4_ECB, sponsorTemp, new byte[33])));
        assertEquals(ResultCode.SAR_OK, sponsor.SKF_CloseContainer());
        // Closing the sponsor container makes its outstanding agreement handle throw
        // SAR_ALREADYCLOSED.
        assertEquals(ResultCode.SAR_ALREADYCLOSED.value(), code(() -> agreement.SKF_GenerateKeyWithECC(PIN, responderPublic, responderTemp, responderId)));
    }

    @Test
    public void envelopedKeyPairImportsAsTheEncryptionKey() throws Exception {
        ILocalContainer container = keyContainer("Envelope");
        ECCKeyPairBlob encryptionPair = device.generateECCKeyPair();
        // The envelope's session key is wrapped to this container's sign key, which the import
        // unwraps under PIN.
        EnvelopedKeyBlob envelope = envelope(container, encryptionPair);
        // Here a wrong PIN is returned as SAR_DATAKEYERR, not thrown.
        assertEquals(ResultCode.SAR_DATAKEYERR, container.SKF_ImportECCKeyPair(WRONG_PIN, envelope));
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportECCKeyPair(PIN, envelope));
        // After the import, the key exported with flag false equals the imported pair's public
        // key.
        assertArrayEquals(encryptionPair.getPublicKey().toByteArray(), container.SKF_ExportPublicKey(false));

        ECCCipherBlob cipher = new ECCCipherBlob();
        device.SKF_ExtECCEncrypt(encryptionPair.getPublicKey(), plain, cipher);
        // Data encrypted to the imported public key decrypts inside the container.
        assertArrayEquals(plain, container.SKF_ECCDecrypt(PIN, cipher));

        // With an unrelated public key in the envelope, the import returns SAR_DECRYPTERR, so the
        // import checks the public key against the private key it decrypts.
        envelope.setPubKey(device.generateECCKeyPair().getPublicKey());
        assertEquals(ResultCode.SAR_DECRYPTERR, container.SKF_ImportECCKeyPair(PIN, envelope));
    }
}
