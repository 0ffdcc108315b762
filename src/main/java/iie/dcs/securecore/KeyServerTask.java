package iie.dcs.securecore;

import iie.dcs.securecore.comm.KeyBackupRecord;
import iie.dcs.securecore.comm.ServerAuthInfo;
import iie.dcs.securecore.comm.ServerInfo;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The network step of a cooperative call, run on a worker thread by CoreLib. The protocol with the
 * key server, in this one place:
 * <p>
 * One HTTP POST of a JSON object to {@code http://ip:port/<operation>}, trying the servers of the
 * ServerAuthInfo in list order: a server that cannot be reached (connect or read timeout, refused
 * connection) is skipped, the first one that answers decides. Every request carries the
 * ServerAuthInfo's {@code appId}, {@code appSecret}, {@code deviceId} and {@code keyId} (empty
 * before generate); the data are hex strings:
 * <pre>
 * generate   request data, digest (hex(randomA)+hex(randomB)+hex(binSigKey), hex(binMsg))
 *            reply   keyId, keyData                  -> outcome.signKeyId, signKeyData
 * sign       request data (initial data)  reply data -> serverData
 * decrypt    request data (initial data)  reply data -> serverData
 * datakey    request data (initial data)  reply data -> serverData
 * backup     reply keyId, keyData, backupData (225 bytes), digest (64 bytes) -> KeyBackupRecord
 * restore    reply keyId, keyData, backupData (64 bytes), digest (64 bytes)  -> KeyBackupRecord
 * resetpin   request data (hex(redundancy)+hex(binMsg)), empty reply
 * changepin  request data (hex(redundancy)+hex(binMsg)), empty reply
 * </pre>
 * HTTP 200 is success (SAR_OK); 401, app id or secret refused, gives SAR_INVALIDPARAMERR; 404,
 * unknown key id, gives SAR_KEYNOTFOUNDERR; any other answer, a reply that cannot be read, or no
 * reachable server gives SAR_FAIL. The latch is always counted down.
 */
abstract class KeyServerTask implements Runnable {
    /**
     * Milliseconds. An unreachable server can cost up to 5 s to connect plus 15 s per read before
     * the next one is tried.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    private final ServerAuthInfo serverAuthInfo;
    private final String operation;
    private final String data;
    private final ByteArray serverData;
    /**
     * One-element array the caller reads after waiting on the latch; it is always written before
     * countDown.
     */
    private final int[] code;
    private final CountDownLatch latch;

    KeyServerTask(ServerAuthInfo serverAuthInfo, String operation, String data, ByteArray serverData, int[] code,
                  CountDownLatch latch) {
        this.serverAuthInfo = serverAuthInfo;
        this.operation = operation;
        this.data = data;
        this.serverData = serverData;
        this.code = code;
        this.latch = latch;
    }

    // Adds what the task sends besides "data".
    void fill(JSONObject request) throws JSONException {
    }

    // Takes what the task reads from the reply besides "data".
    void take(JSONObject reply) throws JSONException {
    }

    // The record of a backup or restore reply.
    static KeyBackupRecord record(JSONObject reply) throws JSONException {
        KeyBackupRecord record = new KeyBackupRecord();
        record.signKeyId = reply.getString("keyId");
        record.signKeyData = reply.getString("keyData");
        record.backupData = reply.getString("backupData");
        record.digest = reply.getString("digest");
        return record;
    }

    @Override
    public final void run() {
        try {
            JSONObject request = new JSONObject();
            request.put("appId", serverAuthInfo.getAppID());
            request.put("appSecret", serverAuthInfo.getAppSecret());
            request.put("deviceId", serverAuthInfo.getDeviceID());
            request.put("keyId", serverAuthInfo.getKeyID());
            // The "data" field is left out of the request when data is null.
            if (null != data) {
                request.put("data", data);
            }
            fill(request);
            // The body is encoded once and sent unchanged to every server tried.
            code[0] = post(request.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // Any failure while building the request or reading the reply, including a
            // JSONException from take or a non-JSON body, ends as SAR_FAIL. No further server is
            // tried.
            code[0] = ResultCode.SAR_FAIL.value();
        } finally {
            // Counted down on every path, so a caller waiting on the latch is released once run
            // ends.
            latch.countDown();
        }
    }

    private int post(byte[] body) throws JSONException {
        // An empty list sends no request and gives SAR_FAIL.
        List servers = serverAuthInfo.getServerList();
        for (int i = 0; i < servers.size(); i++) {
            ServerInfo server = (ServerInfo) servers.get(i);
            HttpURLConnection connection = null;
            try {
                // Plain HTTP to the server's own port, with the operation name as the path, for
                // example "/decrypt".
                URL url = new URL("http", server.getIP(), server.getPort(), "/" + operation);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();

                int status = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == status) {
                    JSONObject reply = new JSONObject(read(connection.getInputStream()));
                    if (null != serverData) {
                        serverData.setByteArray(StringUtils.hexStringToBytes(reply.getString("data")));
                    }
                    take(reply);
                    return ResultCode.SAR_OK.value();
                }
                if (HttpURLConnection.HTTP_UNAUTHORIZED == status) {
                    return ResultCode.SAR_INVALIDPARAMERR.value();
                }
                if (HttpURLConnection.HTTP_NOT_FOUND == status) {
                    return ResultCode.SAR_KEYNOTFOUNDERR.value();
                }
                // Any answered status ends the loop. Only an IOException, meaning the server could
                // not be reached, moves on to the next server.
                return ResultCode.SAR_FAIL.value();
            } catch (IOException e) {
                // not reachable: the next server is tried
            } finally {
                if (null != connection) {
                    // Runs on every outcome, including the return paths, before the next server is
                    // tried.
                    connection.disconnect();
                }
            }
        }
        return ResultCode.SAR_FAIL.value();
    }

    /**
     * Reads the body to end of stream and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
