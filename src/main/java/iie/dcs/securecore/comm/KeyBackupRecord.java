package iie.dcs.securecore.comm;

/**
 * One key record as the key server gives it back for a backup or a restore. The server tasks fill
 * it and CoreLib reads it: signKeyId is the key's id; signKeyData, backupData and digest are hex
 * text (backupData decodes to 225 bytes for a backup, 64 for a restore; digest to 64).
 */
public final class KeyBackupRecord
{
    /**
     * All fields start as null, and a field no reply sets stays null.
     */
    public String signKeyId;
    public String signKeyData;
    /**
     * As hex text, 225 bytes are 450 characters, and 64 bytes are 128.
     */
    public String backupData;
    public String digest;
}
