/*
 * Application handle that creates or opens a container by name, each call returning an
 * ILocalContainer or throwing SecureCoreException.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.excep.SecureCoreException;

public interface ILocalApplication extends LocalApplicationBase
{
    ILocalContainer SKF_CreateContainer(@NonNull final String containerName)
            throws SecureCoreException;

    ILocalContainer SKF_OpenContainer(@NonNull final String containerName)
            throws SecureCoreException;
}
