package iie.dcs.securecore;

import iie.dcs.securecore.comm.ServerAuthInfo;
import iie.dcs.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/**
 * Registers a new cooperative key with the key server: sends the client's key data and digest,
 * puts the key id and key data the server assigned into outcome (see KeyServerTask for the
 * protocol).
 */
final class GenerateKeyTask extends KeyServerTask {
    private final String digest;
    private final KeyMaterialHolder outcome;

    GenerateKeyTask(CoreLib coreLib, ServerAuthInfo serverAuthInfo, String clientData, String digest, int[] code,
            KeyMaterialHolder outcome, CountDownLatch latch) {
        // No serverData, so the reply's data field is not read; keyId and keyData reach outcome
        // through take.
        super(serverAuthInfo, "generate", clientData, null, code, latch);
        this.digest = digest;
        this.outcome = outcome;
    }

    @Override
    void fill(JSONObject request) throws JSONException {
        request.put("digest", digest);
    }

    @Override
    void take(JSONObject reply) throws JSONException {
        // A reply without keyId or keyData throws JSONException, which the task reports as
        // SAR_FAIL.
        outcome.signKeyId = reply.getString("keyId");
        outcome.signKeyData = StringUtils.hexStringToBytes(reply.getString("keyData"));
    }
}
