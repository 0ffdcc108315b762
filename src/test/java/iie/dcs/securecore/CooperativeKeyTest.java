/*
 * Tests cooperative SM2 keys, where generating the key pair, signing, decryption, PIN change and
 * restore all involve a key server reached over a socket. Before each test a KeyServerStub starts
 * on a free port and a one-entry server list is built for it; after the test the server stops.
 * coopContainer is the shared setup: it creates a named container and generates a cooperative key
 * with APP_ID and SECRET, and fails the test unless the result is SAR_OK. app, device, PIN,
 * WRONG_PIN and the helpers come from SdkTestBase.
 */
package iie.dcs.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCKeyPairBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.comm.ServerInfo;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ContainerType;
import iie.dcs.securecore.data.ResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Cooperative keys with the key server (its stand-in KeyServerStub on a free port). */
public class CooperativeKeyTest extends SdkTestBase {
    /**
     * The server is started with APP_ID and SECRET, so only these credentials are accepted;
     * serverFailuresGiveCodes passes another secret and expects a refusal.
     */
    private static final String APP_ID = "coopApp";
    private static final String SECRET = "s3cret!";
    private static final String NEW_PIN = "87654321";
    private final byte[] message = "signed with the key server".getBytes(StandardCharsets.UTF_8);

    private KeyServerStub server;
    /**
     * The servers are tried in list order, as serverFailuresGiveCodes shows.
     */
    private List servers;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the port that was chosen.
        server = new KeyServerStub(0, APP_ID, SECRET);
        servers = Arrays.asList(new ServerInfo("127.0.0.1", server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ILocalContainer coopContainer(String name) throws Exception {
        ILocalContainer container = app.SKF_CreateContainer(name);
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, APP_ID, SECRET, servers, new ECCPublicKeyBlob()));
        return container;
    }

    private ResultCode signs(ILocalContainer container, String pin) {
        return container.SKF_ECCHashAndSignData(pin, message, new ECCSignatureBlob());
    }

    @Test
    public void coSignaturesVerifyAgainstTheExportedKey() throws Exception {
        ECCPublicKeyBlob generated = new ECCPublicKeyBlob();
        ILocalContainer container = app.SKF_CreateContainer("Coop");
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, APP_ID, SECRET, servers, generated));
        assertEquals(ContainerType.SM2_COOP, container.SKF_GetContainerType());
        // The key id is 32 upper-case hex characters.
        assertTrue(container.getSignKeyID().matches("[0-9A-F]{32}"));
        byte[] publicKey = container.SKF_ExportPublicKey(true);
        // The blob filled in during generation and the exported sign key are the same bytes.
        assertArrayEquals(generated.toByteArray(), publicKey);

        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, message, signature));
        // Checked outside the SDK by bcVerify, with no signer id.
        assertTrue(bcVerify(publicKey, null, message, signature));
        byte[] digest = new byte[32];
        Arrays.fill(digest, (byte) 7);
        // SignData signs the 32 bytes of 7 as given, and the device's verify accepts the signature
        // against the generated key.
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCSignData(PIN, digest, signature));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCVerify(generated, digest, signature));
        assertEquals(ResultCode.SAR_PININCORRECT, signs(container, WRONG_PIN));

        // A reopened container gets its key id and server from the device.
        assertEquals(ResultCode.SAR_OK, container.SKF_CloseContainer());
        // Only the name is given: the key id and the server come back from the device, so signing
        // still works after reopening.
        ILocalContainer reopened = app.SKF_OpenContainer("Coop");
        assertEquals(ContainerType.SM2_COOP, reopened.SKF_GetContainerType());
        assertEquals(ResultCode.SAR_OK, signs(reopened, PIN));
    }

    @Test
    public void coDecryptionOpensExtEccEncrypt() throws Exception {
        ILocalContainer container = coopContainer("Coop");
        ECCCipherBlob toSignKey = new ECCCipherBlob();
        // Encrypts to the sign key (true), which only the server-assisted decryptBySignKey can
        // open.
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(blob(container.SKF_ExportPublicKey(true)), message, toSignKey));
        assertArrayEquals(message, container.decryptBySignKey(PIN, toSignKey));
        // The co-decryption does not refuse a wrong PIN: it gives other bytes.
        assertFalse(Arrays.equals(message, container.decryptBySignKey(WRONG_PIN, toSignKey)));

        // SKF_ECCDecrypt needs the data key, which is restored through the server with the PIN.
        ECCCipherBlob toEncKey = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(blob(container.SKF_ExportPublicKey(false)), message, toEncKey));
        assertArrayEquals(message, container.SKF_ECCDecrypt(PIN, toEncKey));
        // The data key cannot be restored with a wrong PIN, so the decryption fails with
        // SAR_DATAKEYERR instead of returning bytes.
        assertEquals(ResultCode.SAR_DATAKEYERR.value(), code(() -> container.SKF_ECCDecrypt(WRONG_PIN, toEncKey)));
    }

    @Test
    public void envelopedKeyPairImportsThroughCoDecryption() throws Exception {
        ILocalContainer container = coopContainer("Coop");
        // The pair is made on the device and wrapped for the container by envelope. After the
        // import, the container's encryption public key (false) is the pair's public key.
        ECCKeyPairBlob encryptionPair = device.generateECCKeyPair();
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportECCKeyPair(PIN, envelope(container, encryptionPair)));
        assertArrayEquals(encryptionPair.getPublicKey().toByteArray(), container.SKF_ExportPublicKey(false));
        ECCCipherBlob cipher = new ECCCipherBlob();
        device.SKF_ExtECCEncrypt(encryptionPair.getPublicKey(), message, cipher);
        assertArrayEquals(message, container.SKF_ECCDecrypt(PIN, cipher));
    }

    @Test
    public void changedPinSignsAndTheOldOneFails() throws Exception {
        ILocalContainer container = coopContainer("Coop");
        // A wrong old PIN leaves the PIN as it was, which the next signature with PIN shows.
        assertEquals(ResultCode.SAR_PININCORRECT, container.changeSignKeyPIN(WRONG_PIN, NEW_PIN));
        assertEquals(ResultCode.SAR_OK, signs(container, PIN));
        assertEquals(ResultCode.SAR_OK, container.changeSignKeyPIN(PIN, NEW_PIN));
        assertEquals(ResultCode.SAR_OK, signs(container, NEW_PIN));
        assertEquals(ResultCode.SAR_PININCORRECT, signs(container, PIN));
    }

    @Test
    public void restoreFromTheServerGivesTheSameKey() throws Exception {
        ILocalContainer container = coopContainer("Coop");
        String keyId = container.getSignKeyID();
        ILocalContainer fresh = app.SKF_CreateContainer("Fresh");
        // A new container has no key, and it needs the server credentials before restoreSignKey
        // can reach the server.
        assertEquals(ResultCode.SAR_OK, fresh.setServerAuthInfo(APP_ID, SECRET, servers));
        // A wrong PIN refuses the restore and leaves the container empty, so the next call can
        // still restore.
        assertEquals(ResultCode.SAR_PININCORRECT, fresh.restoreSignKey(WRONG_PIN, keyId));
        assertEquals(ResultCode.SAR_OK, fresh.restoreSignKey(PIN, keyId));
        assertEquals(ContainerType.SM2_COOP, fresh.SKF_GetContainerType());
        assertEquals(keyId, fresh.getSignKeyID());
        // Restoring by key id gives the same public key, type and id as the original container.
        assertArrayEquals(container.SKF_ExportPublicKey(true), fresh.SKF_ExportPublicKey(true));
        assertEquals(ResultCode.SAR_OK, signs(fresh, PIN));
    }

    @Test
    public void pinInfoResetsThePin() throws Exception {
        // Registers an admin key on the device; the PIN info of a cooperative key is then
        // encrypted to it.
        ECCKeyPairBlob admin = device.generateECCKeyPair();
        assertTrue(device.setAdminPublicKey(admin.getPublicKey()));
        ILocalContainer container = coopContainer("Coop");
        // Decrypting with the admin private key gives the PIN info, and with it resetSignKeyPIN
        // sets a new PIN without the old one.
        byte[] pinInfo = device.SM2Decrypt(admin.getPrivateKey(), container.getSignKeyPINInfoCipher());
        assertEquals(ResultCode.SAR_OK, container.resetSignKeyPIN(pinInfo, NEW_PIN));
        assertEquals(ResultCode.SAR_OK, signs(container, NEW_PIN));
        assertEquals(ResultCode.SAR_PININCORRECT, signs(container, PIN));
    }

    @Test
    public void serverFailuresGiveCodes() throws Exception {
        int deadPort;
        // Binds a free port and closes the socket at once, so afterwards nothing is listening on
        // deadPort.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Servers are tried in order: a dead first one is skipped.
        ILocalContainer container = app.SKF_CreateContainer("Coop");
        List deadFirst = Arrays.asList(new ServerInfo("127.0.0.1", deadPort), new ServerInfo("127.0.0.1", server.getPort()));
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, APP_ID, SECRET, deadFirst, new ECCPublicKeyBlob()));

        ILocalContainer other = app.SKF_CreateContainer("Other");
        // A wrong secret gives SAR_INVALIDPARAMERR, not a server failure code.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, other.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, APP_ID, "wrong", servers, new ECCPublicKeyBlob()));
        assertEquals(ResultCode.SAR_OK, other.setServerAuthInfo(APP_ID, SECRET, servers));
        // A well-formed key id that the server does not know gives SAR_KEYNOTFOUNDERR.
        assertEquals(ResultCode.SAR_KEYNOTFOUNDERR, other.restoreSignKey(PIN, "0123456789ABCDEF0123456789ABCDEF"));

        // Once the server is stopped, signing with a cooperative key fails with SAR_FAIL, because
        // each signature needs the server.
        server.stop();
        assertEquals(ResultCode.SAR_FAIL, signs(container, PIN));
    }
}
