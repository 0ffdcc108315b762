/*
 * Tests the local side of an application: creating, opening, listing, closing and deleting
 * containers, files guarded by the key's PIN, a locally generated SM2 key for signing, decryption
 * and certificates, and PIN change with backup and restore. Each test starts from the app, device
 * and PIN set up by SdkTestBase. Errors that the SDK throws are read back as codes with code(),
 * which turns failures into the same numbers that calls returning a ResultCode give.
 */
package iie.dcs.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ContainerType;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.blob.BlockCipherParam;

import android.os.Parcel;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Containers, files, the local SM2 key, PIN change, and local key backup and restore. */
public class LocalContainerTest extends SdkTestBase {
    private final byte[] message = "sign and decrypt me".getBytes(StandardCharsets.UTF_8);

    @Test
    public void containersAreCreatedOpenedEnumeratedClosedAndDeleted() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("First");
        assertEquals(ContainerType.NoKey, container.SKF_GetContainerType());
        // The container returned by create counts as open, so opening it again and deleting it are
        // both refused.
        assertEquals(ResultCode.SAR_CONTAINERALREADYOPENED.value(), code(() -> app.SKF_OpenContainer("First")));
        assertEquals(ResultCode.SAR_CONTAINERALREADYOPENED, app.SKF_DeleteContainer("First"));
        // The local form of key generation takes no server arguments; it makes the container
        // SM2_LOCAL, as the reopen below shows.
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, new ECCPublicKeyBlob()));
        ILocalContainer second = app.SKF_CreateContainer("Second");
        List names = new ArrayList();
        assertEquals(ResultCode.SAR_OK, app.SKF_EnumContainer(names));
        // Names are listed in creation order.
        assertEquals(Arrays.asList("First", "Second"), names);

        // Closing the container closes its session keys and their MACs.
        ISessionKey key = container.SKF_ECCExportSessionKey(Algorithm.SGD_SM4_ECB, blob(container.SKF_ExportPublicKey(true)), new ECCCipherBlob());
        IMac mac = key.SKF_MacInit(new BlockCipherParam());
        assertEquals(ResultCode.SAR_OK, container.SKF_CloseContainer());
        // After the close, the key, its MAC and the container itself all give SAR_ALREADYCLOSED
        // instead of doing their work.
        assertEquals(ResultCode.SAR_ALREADYCLOSED, key.SKF_EncryptInit(new BlockCipherParam()));
        assertEquals(ResultCode.SAR_ALREADYCLOSED, mac.SKF_CloseHandle());
        assertEquals(ResultCode.SAR_ALREADYCLOSED, container.SKF_CloseContainer());

        ILocalContainer reopened = app.SKF_OpenContainer("First");
        assertEquals(ContainerType.SM2_LOCAL, reopened.SKF_GetContainerType());
        assertEquals(ResultCode.SAR_OK, reopened.SKF_CloseContainer());
        assertEquals(ResultCode.SAR_OK, app.SKF_DeleteContainer("First"));
        // Once deleted, the name is no longer found, and opening it gives SAR_INVALIDPARAMERR.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR.value(), code(() -> app.SKF_OpenContainer("First")));

        // Closing the application closes its containers.
        assertEquals(ResultCode.SAR_OK, app.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_ALREADYCLOSED, second.SKF_CloseContainer());
    }

    @Test
    public void atMostSixteenContainersAreOpen() throws Exception {
        // Sixteen containers are left open here.
        for (int i = 0; i < 16; i++) {
            app.SKF_CreateContainer("C" + i);
        }
        assertEquals(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value(), code(() -> app.SKF_CreateContainer("C16")));
        assertEquals(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value(), code(() -> app.SKF_OpenContainer("C0")));
    }

    @Test
    public void filesAreWrittenAndReadWithTheKeysPin() throws Exception {
        ILocalContainer container = keyContainer("Files");
        // Creates an 8-byte file, which starts as all zeros.
        assertEquals(ResultCode.SAR_OK, container.SKF_CreateFile("notes.txt", 8));
        // Writes 4 bytes of "abcdef" at offset 2, so 'a' to 'd' land in bytes 2 to 5 and "ef" is
        // not written; the other bytes stay zero, as the read below shows.
        assertEquals(ResultCode.SAR_OK, container.SKF_WriteFile(PIN, "notes.txt", 2, "abcdef".getBytes(), 4));
        assertArrayEquals(new byte[]{0, 0, 'a', 'b', 'c', 'd', 0, 0}, container.SKF_ReadFile(PIN, "notes.txt", 0, 8));
        // Offset 4 with length 2 reads "cd".
        assertArrayEquals("cd".getBytes(), container.SKF_ReadFile(PIN, "notes.txt", 4, 2));

        FileAttribute info = new FileAttribute();
        assertEquals(ResultCode.SAR_OK, container.SKF_GetFileInfo("notes.txt", info));
        assertEquals("notes.txt", info.getFileName());
        assertEquals(8, info.getFileSize());
        // Parcelled after a handle, the handle and the info read back as written.
        Parcel parcel = Parcel.obtain();
        new Handle(7).writeToParcel(parcel, 0);
        info.writeToParcel(parcel, 0);
        // Rewinds before reading. Reads must follow the order of the writes, handle first and then
        // info, because both share one parcel.
        parcel.setDataPosition(0);
        assertEquals(7, ((Handle) Handle.CREATOR.createFromParcel(parcel)).getHandle());
        assertEquals(info.toString(), FileAttribute.CREATOR.createFromParcel(parcel).toString());
        parcel.recycle();
        List names = new ArrayList();
        assertEquals(ResultCode.SAR_OK, container.SKF_EnumFiles(names));
        assertEquals(Collections.singletonList("notes.txt"), names);

        // A wrong PIN gives SAR_DATAKEYERR for file access, not SAR_PININCORRECT, and so does a
        // container without a key.
        assertEquals(ResultCode.SAR_DATAKEYERR, container.SKF_WriteFile(WRONG_PIN, "notes.txt", 0, "x".getBytes(), 1));
        assertEquals(ResultCode.SAR_DATAKEYERR.value(), code(() -> container.SKF_ReadFile(WRONG_PIN, "notes.txt", 0, 8)));
        assertEquals(ResultCode.SAR_DATAKEYERR, app.SKF_CreateContainer("NoKey").SKF_WriteFile(PIN, "notes.txt", 0, "x".getBytes(), 1));

        assertEquals(ResultCode.SAR_OK, container.SKF_DeleteFile("notes.txt"));
        // After the delete, a read fails with the shadow's SAR_FILE_NOT_EXIST code.
        assertEquals(ShadowCoreLib.SAR_FILE_NOT_EXIST, code(() -> container.SKF_ReadFile(PIN, "notes.txt", 0, 1)));
    }

    @Test
    public void localKeySignsDecryptsAndHoldsCertificates() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("Signer");
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, publicKey));
        // A container holds one sign key, so a second generation is refused.
        assertEquals(ResultCode.SAR_KEYALREADYEXISTS, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, publicKey));
        byte[] exported = container.SKF_ExportPublicKey(true);
        // The exported key is 65 bytes, and a blob cannot be read from only its first 33 bytes.
        assertEquals(65, exported.length);
        assertArrayEquals(publicKey.toByteArray(), exported);
        assertFalse(new ECCPublicKeyBlob().readFromByteArray(Arrays.copyOf(exported, 33)));

        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, message, signature));
        assertTrue(bcVerify(exported, null, message, signature));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(publicKey, message, signature));
        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCHashAndSignData(WRONG_PIN, message, new ECCSignatureBlob()));

        // SignData signs a digest as it is: here SM3 with the signer's key and an id.
        byte[] id = "alice@example.com".getBytes(StandardCharsets.US_ASCII);
        byte[] digest = device.SKF_DigestInit(Algorithm.SGD_SM3, publicKey, id).SKF_Digest(message);
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCSignData(PIN, digest, signature));
        // The signature verifies for the message together with the same id that went into the
        // digest.
        assertTrue(bcVerify(exported, id, message, signature));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCVerify(publicKey, digest, signature));
        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCSignData(WRONG_PIN, digest, signature));
        // The 19-byte message is refused as a digest, with SAR_INVALIDPARAMERR.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, container.SKF_ECCSignData(PIN, message, signature));
        // A container without a key gives SAR_KEYNOTFOUNDERR.
        assertEquals(ResultCode.SAR_KEYNOTFOUNDERR, app.SKF_CreateContainer("Empty").SKF_ECCSignData(PIN, digest, signature));

        ECCCipherBlob cipher = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(publicKey, message, cipher));
        assertArrayEquals(message, container.SKF_ECCDecrypt(PIN, cipher));
        // In a local container, both decrypt paths open a cipher made for the sign public key.
        assertArrayEquals(message, container.decryptBySignKey(PIN, cipher));
        // A wrong PIN gives different codes on the two paths: SAR_DATAKEYERR for SKF_ECCDecrypt
        // and SAR_PININCORRECT for decryptBySignKey.
        assertEquals(ResultCode.SAR_DATAKEYERR.value(), code(() -> container.SKF_ECCDecrypt(WRONG_PIN, cipher)));
        assertEquals(ResultCode.SAR_PININCORRECT.value(), code(() -> container.decryptBySignKey(WRONG_PIN, cipher)));

        byte[] certificate = "certificate bytes".getBytes(StandardCharsets.US_ASCII);
        // true selects the sign certificate. Its slot keeps the bytes as given, while the
        // encryption slot (false) stays empty and gives SAR_CERTNOTFOUNDERR.
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportCertificate(true, certificate));
        assertArrayEquals(certificate, container.SKF_ExportCertificate(true));
        assertEquals(ShadowCoreLib.SAR_CERTNOTFOUNDERR, code(() -> container.SKF_ExportCertificate(false)));
    }

    @Test
    public void pinChangesAndTheBackupRestoresIntoAnEmptyContainer() throws Exception {
        ILocalContainer container = keyContainer("Old");
        String newPin = "87654321";
        assertEquals(ResultCode.SAR_PININCORRECT, container.changeSignKeyPIN(WRONG_PIN, newPin));
        assertEquals(ResultCode.SAR_OK, container.changeSignKeyPIN(PIN, newPin));
        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCHashAndSignData(PIN, message, new ECCSignatureBlob()));
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(newPin, message, new ECCSignatureBlob()));

        // The backup is taken after the PIN change, so it opens only with newPin, as the restores
        // below show.
        byte[] backup = container.backupSignKey();
        ILocalContainer fresh = app.SKF_CreateContainer("New");
        assertEquals(ResultCode.SAR_PININCORRECT, fresh.restoreSignKey(PIN, backup));
        // A backup cut to 64 bytes gives SAR_KEYBACKUPDATAERR, checked before anything is written
        // to the container.
        assertEquals(ResultCode.SAR_KEYBACKUPDATAERR, fresh.restoreSignKey(newPin, Arrays.copyOf(backup, 64)));
        assertEquals(ResultCode.SAR_OK, fresh.restoreSignKey(newPin, backup));
        assertEquals(ContainerType.SM2_LOCAL, fresh.SKF_GetContainerType());
        assertArrayEquals(container.SKF_ExportPublicKey(true), fresh.SKF_ExportPublicKey(true));
        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, fresh.SKF_ECCHashAndSignData(newPin, message, signature));
        assertTrue(bcVerify(container.SKF_ExportPublicKey(true), null, message, signature));

        // Restoring into a container that already holds a key is refused, even with the right
        // backup and PIN.
        assertEquals(ResultCode.SAR_KEYALREADYEXISTS, fresh.restoreSignKey(newPin, backup));
        // A container without a key has nothing to back up, and backing it up gives
        // SAR_CONTAINERTYPEERR.
        assertEquals(ResultCode.SAR_CONTAINERTYPEERR.value(), code(() -> app.SKF_CreateContainer("Empty").backupSignKey()));
    }
}
