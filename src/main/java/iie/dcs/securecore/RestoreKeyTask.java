package iie.dcs.securecore;

import iie.dcs.securecore.comm.ServerAuthInfo;
import iie.dcs.securecore.data.ByteArray;

import java.util.concurrent.CountDownLatch;

/**
 * The key server's part of restoring the data encryption key. Sends the client data, puts the
 * server's answer in serverData (see KeyServerTask for the protocol).
 */
final class RestoreKeyTask extends KeyServerTask {
    /**
     * Sends clientData in the "datakey" request. The code array and the latch are handed to
     * KeyServerTask unchanged.
     */
    RestoreKeyTask(CoreLib coreLib, ServerAuthInfo serverAuthInfo, String clientData, int[] code, ByteArray serverData,
            CountDownLatch latch) {
        super(serverAuthInfo, "datakey", clientData, serverData, code, latch);
    }
}
