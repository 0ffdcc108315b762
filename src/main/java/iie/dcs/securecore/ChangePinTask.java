package iie.dcs.securecore;

import iie.dcs.securecore.comm.ServerAuthInfo;

import java.util.concurrent.CountDownLatch;

/**
 * Tells the key server the key material of a PIN change. The server keeps
 * hex(redundancy)+hex(binMsg) as the key's new backup data (see KeyServerTask for the protocol).
 */
final class ChangePinTask extends KeyServerTask {
    ChangePinTask(CoreLib coreLib, ServerAuthInfo serverAuthInfo, String sig, int[] code, CountDownLatch latch) {
        // The request is named "changepin". sig is sent, and there is no further payload.
        super(serverAuthInfo, "changepin", sig, null, code, latch);
    }
}
