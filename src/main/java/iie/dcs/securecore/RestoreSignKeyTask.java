package iie.dcs.securecore;

import iie.dcs.securecore.comm.KeyBackupRecord;
import iie.dcs.securecore.comm.ServerAuthInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches the key's restore record (64 bytes of backup data: the two 32-byte key halves) from the
 * key server into records (see KeyServerTask for the protocol).
 */
final class RestoreSignKeyTask extends KeyServerTask {
    private final List<KeyBackupRecord> records;

    RestoreSignKeyTask(CoreLib coreLib, ServerAuthInfo serverAuthInfo, int[] code, List<KeyBackupRecord> records,
            CountDownLatch latch) {
        // The "restore" request sends no client data and no serverData buffer. The answer reaches
        // the caller only through take.
        super(serverAuthInfo, "restore", null, null, code, latch);
        this.records = records;
    }

    /**
     * Adds one record per reply to the caller's list. A JSONException from reading the reply
     * propagates to the caller of take.
     */
    @Override
    void take(JSONObject reply) throws JSONException {
        records.add(record(reply));
    }
}
