package iie.dcs.securecore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import iie.dcs.utils.StringUtils;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cooperative key server (the remote party of the SDK's cooperative SM2 keys),
 * which is not available here. It listens on 127.0.0.1 on the port the caller gives (0: a free
 * one), accepts one app id / secret and speaks the protocol that KeyServerTask describes.
 * <p>
 * Key scheme (shared with the co-operative natives of ShadowCoreLib): multiplicative sharing of
 * the SM2 key d, client share d1, server share d2, (1+d)^-1 = d1*d2 mod n. The server gives the
 * client D2 = d2^-1*G as the key data, so P = d1^-1*D2 - G. Co-sign: Q1 = k1*G and e in, out
 * r = (e + x(k3*Q1 + k2*G)) mod n, s2 = d2*k3, s3 = d2*(r+k2). Co-decrypt (and the data key): T1
 * in, d2^-1*T1 out. The server keeps per key: its share, the key data, the 64 bytes of backup
 * data (two 32-byte halves that hold the client share under the PIN), the 161-byte PIN info
 * cipher (only when an admin key was set) and the 64-byte digest.
 */
public final class KeyServerStub {
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final BigInteger N = SM2.getN();

    private static final class Key {
        BigInteger d2;
        String keyData;
        byte[] backup;
        byte[] pinCipher;
        String digest;
    }

    private final HttpServer server;
    private final String appId;
    private final String appSecret;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public KeyServerStub(int port, String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            String operation = exchange.getRequestURI().getPath().substring(1);
            Key key = keys.get(request.optString("keyId"));
            if (!appId.equals(request.optString("appId")) || !appSecret.equals(request.optString("appSecret"))) {
                status = 401;
            } else if ("generate".equals(operation)) {
                generate(request, reply);
            } else if (null == key) {
                status = 404;
            } else {
                status = answer(operation, key, request, reply);
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void generate(JSONObject request, JSONObject reply) throws Exception {
        byte[] data = StringUtils.hexStringToBytes(request.getString("data"));
        String digest = request.getString("digest");
        if (data.length < 64 || 128 != digest.length()) {
            throw new IllegalArgumentException("key data");
        }
        Key key = new Key();
        key.d2 = scalar();
        key.keyData = hex(SM2.getG().multiply(key.d2.modInverse(N)));
        key.backup = Arrays.copyOfRange(data, 0, 64);
        key.pinCipher = Arrays.copyOfRange(data, 64, data.length);
        key.digest = digest;
        byte[] id = new byte[16];
        random.nextBytes(id);
        String keyId = StringUtils.bytesToHexString(id);
        keys.put(keyId, key);
        reply.put("keyId", keyId).put("keyData", key.keyData);
    }

    private int answer(String operation, Key key, JSONObject request, JSONObject reply) throws Exception {
        switch (operation) {
            case "sign": {
                byte[] data = StringUtils.hexStringToBytes(request.getString("data"));
                ECPoint q1 = SM2.getCurve().decodePoint(Arrays.copyOfRange(data, 0, 65));
                BigInteger e = new BigInteger(1, Arrays.copyOfRange(data, 65, 97));
                BigInteger k2, k3, r;
                do {
                    k2 = scalar();
                    k3 = scalar();
                    ECPoint point = q1.multiply(k3).add(SM2.getG().multiply(k2)).normalize();
                    r = e.add(point.getAffineXCoord().toBigInteger()).mod(N);
                } while (r.signum() == 0);
                reply.put("data", hex(r) + hex(key.d2.multiply(k3).mod(N)) + hex(key.d2.multiply(r.add(k2)).mod(N)));
                return 200;
            }
            case "decrypt":
            case "datakey": {
                ECPoint t1 = SM2.getCurve().decodePoint(StringUtils.hexStringToBytes(request.getString("data")));
                reply.put("data", hex(t1.multiply(key.d2.modInverse(N))));
                return 200;
            }
            case "backup":
            case "restore": {
                byte[] backup = key.backup;
                if ("backup".equals(operation)) {
                    backup = Arrays.copyOf(backup, 64 + key.pinCipher.length);
                    System.arraycopy(key.pinCipher, 0, backup, 64, key.pinCipher.length);
                }
                reply.put("keyId", request.getString("keyId")).put("keyData", key.keyData)
                        .put("backupData", StringUtils.bytesToHexString(backup)).put("digest", key.digest);
                return 200;
            }
            case "resetpin":
            case "changepin": {
                byte[] backup = StringUtils.hexStringToBytes(request.getString("data"));
                if (64 != backup.length) {
                    return 400;
                }
                key.backup = backup;
                return 200;
            }
            default:
                return 400;
        }
    }

    private BigInteger scalar() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), random);
    }

    private static String hex(ECPoint point) {
        return StringUtils.bytesToHexString(point.normalize().getEncoded(false));
    }

    private static String hex(BigInteger value) {
        return StringUtils.bytesToHexString(BigIntegers.asUnsignedByteArray(32, value));
    }
}
