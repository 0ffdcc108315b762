package iie.dcs.securecore;

import iie.dcs.securecore.comm.KeyBackupRecord;
import iie.dcs.securecore.comm.ServerAuthInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches the key's backup record (225 bytes of backup data: the two 32-byte key halves and the
 * 161-byte PIN info cipher) from the key server into records (see KeyServerTask for the protocol).
 */
final class BackupRequestTask extends KeyServerTask {
    private final List<KeyBackupRecord> records;

    BackupRequestTask(CoreLib coreLib, ServerAuthInfo serverAuthInfo, int[] code, List<KeyBackupRecord> records,
            CountDownLatch latch) {
        // The request is named "backup". It carries no signature and no further payload.
        super(serverAuthInfo, "backup", null, null, code, latch);
        this.records = records;
    }

    @Override
    void take(JSONObject reply) throws JSONException {
        // Each reply taken appends one record, so records grows by one per reply.
        records.add(record(reply));
    }
}
