package iie.dcs.securecore;

/**
 * The state a co-operative backup (CoreLib.backupSignKeyWithServer) leaves for the PIN reset that
 * follows it (CoreLib.resetSignKeyPINWithServer): the container it was made on, the two 32-byte
 * halves of the backup data (redundancy, binMsg), the 64-byte digest, and the key's data and id.
 * The owning CoreLib keeps the session in its own field, so the session does not keep the CoreLib.
 */
final class BackupSession {
    /**
     * The container the backup was made on. The reset that follows uses the same one.
     */
    final int containerHandle;
    final byte[] redundancy;
    final byte[] binMsg;
    final byte[] digest;
    final byte[] signKeyData;
    final String signKeyId;

    BackupSession(CoreLib coreLib, int containerHandle, byte[] redundancy, byte[] binMsg, byte[] digest,
                  byte[] signKeyData, String signKeyId) {
        // The arrays are kept as given, not copied, so later changes by the caller show through.
        this.containerHandle = containerHandle;
        this.redundancy = redundancy;
        this.binMsg = binMsg;
        this.digest = digest;
        this.signKeyData = signKeyData;
        this.signKeyId = signKeyId;
    }
}
