/*
 * Declares a container handle's own SKF calls: closing it, its type, a key pair check, certificate
 * import and export, public key export and file management. The two exports return bytes and
 * declare SecureCoreException; SKF_GetContainerType returns the type, and every other call returns
 * a ResultCode.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.data.ContainerType;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import java.util.List;

/**
 * The container's own SKF calls: closing, its type and key pair, certificates, public key and
 * files.
 */
public interface LocalContainerBase extends DeviceHandle
{
    ResultCode SKF_CheckKeyPairExistence(final boolean signFlag);

    ResultCode SKF_CloseContainer();

    ContainerType SKF_GetContainerType();

    ResultCode SKF_CreateFile(@NonNull final String fileName, final int fileSize);

    ResultCode SKF_DeleteFile(@NonNull final String fileName);

    /**
     * The List is raw, so nothing checks its element type at compile time.
     */
    ResultCode SKF_EnumFiles(@NonNull final List list);

    ResultCode SKF_GetFileInfo(@NonNull final String fileName, @NonNull final FileAttribute fileAttribute);

    byte[] SKF_ExportCertificate(final boolean signFlag) throws SecureCoreException;

    ResultCode SKF_ImportCertificate(final boolean signFlag, @NonNull final byte[] certificate);

    byte[] SKF_ExportPublicKey(final boolean signFlag) throws SecureCoreException;
}
