package iie.dcs.securecore;

import iie.dcs.securecore.comm.ServerAuthInfo;
import iie.dcs.securecore.data.ByteArray;

import java.util.concurrent.CountDownLatch;

/**
 * The key server's part of a co-signature. Sends the client data, puts the server's answer in
 * serverData (see KeyServerTask for the protocol).
 */
final class SignTask extends KeyServerTask {
    /**
     * Sends clientData in the "sign" request. The code array and the latch are passed to
     * KeyServerTask as given.
     */
    SignTask(CoreLib coreLib, ServerAuthInfo serverAuthInfo, String clientData, int[] code, ByteArray serverData,
            CountDownLatch latch) {
        super(serverAuthInfo, "sign", clientData, serverData, code, latch);
    }
}
