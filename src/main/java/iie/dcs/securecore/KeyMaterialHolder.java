package iie.dcs.securecore;

/**
 * What the key generation task brings back from the key server: the new key's id and its raw key
 * data, which CoreLib.generateSignKeyWithServer hands to GenerateSignKeyWithRandom.
 */
final class KeyMaterialHolder {
    /**
     * Null until GenerateKeyTask.take runs on an HTTP 200 reply.
     */
    String signKeyId;
    byte[] signKeyData;
}
