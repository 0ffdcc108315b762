/*
 * Runnable walkthroughs of the SDK that print each result instead of asserting it. localSignature
 * goes from device initialization through an application, a container and a PIN-guarded SM2 sign
 * key to signing a message. It then verifies the signature on the device, shows the result of a
 * wrong PIN and deletes the application. cooperativeSignature follows the same path with a key
 * generated together with a KeyServerStub, passing its app id, secret and address to
 * SKF_GenECCKeyPair. Both tests close the application before deleting it and disconnect the device
 * at the end.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.comm.ServerInfo;
import iie.dcs.securecore.data.Algorithm;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The SDK's short example, run under Robolectric with the native core's stand-in (README:
 * mvn test -Dtest=SdkExample): initializes the device, creates an application and a container,
 * generates an SM2 sign key guarded by a PIN, signs a message and verifies the signature, and
 * prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void localSignature() throws Exception {
        ILocalDevice device = SecureCoreDevice.getInstance();
        // Initialize must come before any application call; its result is printed, not checked.
        System.out.println("Initialize: " + device.Initialize(RuntimeEnvironment.getApplication()));

        ILocalApplication application = device.SKF_CreateApplication("ExampleApp");
        ILocalContainer container = application.SKF_CreateContainer("ExampleContainer");
        System.out.println("Application " + application.getName() + ", container " + container.getName());

        String pin = "12345678";
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        // The call fills publicKey, which is later used to verify the signature.
        System.out.println("GenECCKeyPair: " + container.SKF_GenECCKeyPair(pin, Algorithm.SGD_SM2_1, publicKey)
                + ", container type " + container.SKF_GetContainerType());
        // Flag true exports the sign public key, printed as hex.
        System.out.println("Public key: " + StringUtils.bytesToHexString(container.SKF_ExportPublicKey(true)));

        byte[] message = "Hello, secure core".getBytes(StandardCharsets.UTF_8);
        ECCSignatureBlob signature = new ECCSignatureBlob();
        // The container hashes and signs under the PIN and fills the signature blob in place.
        System.out.println("HashAndSignData: " + container.SKF_ECCHashAndSignData(pin, message, signature));
        System.out.println("Signature: " + StringUtils.bytesToHexString(signature.toByteArray()));
        System.out.println("ECCHashAndVerify: " + device.SKF_ECCHashAndVerify(publicKey, message, signature));
        // A fresh blob is passed for the wrong-PIN attempt, so the valid signature printed above
        // is not overwritten.
        System.out.println("HashAndSignData with a wrong PIN: "
                + container.SKF_ECCHashAndSignData("87654321", message, new ECCSignatureBlob()));

        // The application is closed first, because the device test shows that deleting an open
        // application returns SAR_APPLICATIONALREADYOPENED.
        application.SKF_CloseApplication();
        ResultCode deleted = device.SKF_DeleteApplication("ExampleApp");
        System.out.println("DeleteApplication: " + deleted);
        device.SKF_DisconnectDev();
    }

    /** A cooperative key: its private half is shared with the key server (here its stand-in, started on a free port). */
    @Test
    public void cooperativeSignature() throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back. The same app id and
        // secret are passed to SKF_GenECCKeyPair below.
        KeyServerStub server = new KeyServerStub(0, "ExampleAppId", "ExampleSecret");
        System.out.println("Key server stand-in on 127.0.0.1:" + server.getPort());
        ILocalDevice device = SecureCoreDevice.getInstance();
        System.out.println("Initialize: " + device.Initialize(RuntimeEnvironment.getApplication()));
        ILocalApplication application = device.SKF_CreateApplication("ExampleCoopApp");
        ILocalContainer container = application.SKF_CreateContainer("ExampleCoopContainer");

        String pin = "12345678";
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        // This overload takes the key server's app id, secret and address list. The container type
        // and sign key id are printed once the key exists.
        System.out.println("GenECCKeyPair with the key server: " + container.SKF_GenECCKeyPair(pin, Algorithm.SGD_SM2_1,
                "ExampleAppId", "ExampleSecret", Arrays.asList(new ServerInfo("127.0.0.1", server.getPort())), publicKey)
                + ", container type " + container.SKF_GetContainerType() + ", key id " + container.getSignKeyID());

        byte[] message = "Hello, key server".getBytes(StandardCharsets.UTF_8);
        ECCSignatureBlob signature = new ECCSignatureBlob();
        // Signing takes the same PIN and arguments as in localSignature.
        System.out.println("Co-signed HashAndSignData: " + container.SKF_ECCHashAndSignData(pin, message, signature));
        System.out.println("Signature: " + StringUtils.bytesToHexString(signature.toByteArray()));
        System.out.println("ECCHashAndVerify: " + device.SKF_ECCHashAndVerify(publicKey, message, signature));

        application.SKF_CloseApplication();
        System.out.println("DeleteApplication: " + device.SKF_DeleteApplication("ExampleCoopApp"));
        device.SKF_DisconnectDev();
        // The server is stopped last, after the device has disconnected.
        server.stop();
    }
}
