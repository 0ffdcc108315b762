package iie.dcs.securecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ContainerBase's close through the SDK as a caller uses it, on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HandleCloseTest {

    @Test
    public void closingAnApplicationClosesItsContainersAndTheirKeys() throws Exception {
        ILocalDevice device = SecureCoreDevice.getInstance();
        assertEquals(ResultCode.SAR_OK, device.Initialize(RuntimeEnvironment.getApplication()));
        ILocalApplication app = device.SKF_CreateApplication("closeCascade");
        ILocalContainer container = app.SKF_CreateContainer("box");
        ECCPublicKeyBlob peer = device.generateECCKeyPair().getPublicKey();
        ISessionKey key = container.SKF_ECCExportSessionKey(Algorithm.SGD_SM4_ECB, peer, new ECCCipherBlob());
        IMac mac = key.SKF_MacInit(new BlockCipherParam());

        assertEquals(ResultCode.SAR_OK, app.SKF_CloseApplication());

        assertEquals(ResultCode.SAR_ALREADYCLOSED, app.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_ALREADYCLOSED, container.SKF_CloseContainer());
        assertEquals(ResultCode.SAR_ALREADYCLOSED, key.SKF_CloseHandle());
        assertEquals(ResultCode.SAR_ALREADYCLOSED, mac.SKF_CloseHandle());
        try {
            key.SKF_Encrypt(new byte[16]);
            fail();
        } catch (SecureCoreException e) {
            assertEquals(ResultCode.SAR_ALREADYCLOSED.value(), e.getCode());
        }

        // the closed application left the device's list: it opens again and can be deleted
        ILocalApplication again = device.SKF_OpenApplication("closeCascade");
        assertEquals(ResultCode.SAR_OK, again.SKF_OpenContainer("box").SKF_CloseContainer());
        assertEquals(ResultCode.SAR_OK, again.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_OK, device.SKF_DeleteApplication("closeCascade"));
    }
}
