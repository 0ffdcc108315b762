/*
 * Wraps one native application handle on a secure device and manages the containers opened under
 * it. Creating or opening a container calls the device's native library and records the resulting
 * Container wrapper in this application's open-container list. Closing the application closes each
 * open container first, then removes the application from the device's list, then releases its own
 * handle. Every native call and every change to the shared lists happens while holding the device
 * object's monitor, so all wrappers on one device run one at a time.
 */
package iie.dcs.securecore;

import androidx.annotation.NonNull;

import iie.dcs.securecore.cls.DeviceHandle;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.Int;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.securecore.util.ResultMapper;
import iie.dcs.utils.ParamValidator;

import java.util.ArrayList;
import java.util.List;

class Application extends ContainerBase implements ILocalApplication {

    /**
     * Open Container wrappers of this application, stored as a raw List of ILocalContainer; read
     * and changed only under the device lock. Its size is the count checked against the limit of
     * 16.
     */
    List containers = new ArrayList();

    Application(SecureCoreDevice device, @NonNull DeviceHandle parent, int handle, @NonNull String name) {
        super(parent, handle, name);
        // Kept so that native calls go through the device's coreLib and lock on the same monitor
        // as every other wrapper on this device.
        this.device = device;
        this.kind = DataKind.Application;
    }

    @Override
    @Deprecated
    public ResultCode SKF_ChangePIN(int pin_type, @NonNull String old_pin, @NonNull String new_pin, @NonNull Int ret_retry_count) {
        // Returns a fixed not-supported code without calling the device; the other deprecated PIN
        // and secure-state methods in this class behave the same way.
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    @Deprecated
    public ResultCode SKF_ClearSecureState() {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ResultCode SKF_CloseApplication() {
        // A closed application reports SAR_ALREADYCLOSED instead of closing its containers or
        // handle again.
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else {
            synchronized (this.device) {
                // closing a container removes it from this list
                while (this.containers.size() > 0) {
                    // Always takes index 0 and never advances an index, since each close shrinks
                    // the list under it.
                    ILocalContainer container = (ILocalContainer) this.containers.get(0);

                    container.SKF_CloseContainer();
                }

                // The application leaves the device's list while the lock is still held, before
                // its own handle is released.
                this.device.applications.remove(this);
            }
            // The handle is released last, after every child container has been closed.
            return SKF_CloseHandle();
        }
    }

    @Override
    public ILocalContainer SKF_CreateContainer(@NonNull String container_name) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else {
            int result;

            // Name validation runs before the lock is taken, so an invalid name never touches the
            // device.
            if (ParamValidator.isValidName(container_name)) {
                Handle container_handle = new Handle();

                synchronized (device) {
                    // at most 16 containers may be open per application
                    if (this.containers.size() < 16) {
                        result = this.device.coreLib.CreateContainer(handleId, container_name, container_handle);

                        if (result == ResultCode.SAR_OK.value()) {
                            // This application is passed as both of the first two arguments, and
                            // the container is added to the list only after the native create
                            // returns SAR_OK.
                            ILocalContainer container = new Container(this, this, container_handle.getHandle(), container_name);
                            this.containers.add(container);
                            return container;
                        }
                    } else {
                        result = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                    }
                }
            } else {
                result = ResultCode.SAR_INVALIDPARAMERR.value();
            }

            // Every path that did not return a container ends here, so a native failure code, the
            // limit code or the invalid-name code is thrown as a SecureCoreException.
            throw new SecureCoreException(result);
        }
    }

    @Override
    public ResultCode SKF_DeleteContainer(@NonNull String container_name) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else if (!ParamValidator.isValidName(container_name)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        } else {
            int result;
            synchronized (this.device) {
                // Deleting a container that is currently open here is refused with
                // SAR_CONTAINERALREADYOPENED; the scan compares names exactly.
                for (ILocalContainer container : (List<ILocalContainer>) this.containers) {
                    if (container.getName().equals(container_name)) {
                        return ResultCode.SAR_CONTAINERALREADYOPENED;
                    }
                }
                result = this.device.coreLib.DeleteContainer(handleId, container_name);
            }

            return ResultMapper.fromValue(ResultCode.class, result);
        }
    }

    @Override
    public ResultCode SKF_EnumContainer(@NonNull List container_list) {
        if (!this.isOpened()) {
            return ResultCode.SAR_ALREADYCLOSED;
        } else if (container_list == null) {
            return ResultCode.SAR_OBJERR;
        } else {
            // Empties the caller's list first, so it holds only what the native enumeration fills
            // in.
            container_list.clear();
            int result;

            synchronized (this.device) {
                result = this.device.coreLib.EnumContainers(this.handleId, container_list);
            }

            return ResultMapper.fromValue(ResultCode.class, result);
        }
    }

    @Override
    @Deprecated
    public ResultCode SKF_GetPINInfo(int pin_type, @NonNull PINInfo info) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ILocalContainer SKF_OpenContainer(@NonNull String container_name) throws SecureCoreException {
        if (!this.isOpened()) {
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        } else {
            int result;

            if (ParamValidator.isValidName(container_name)) {
                Handle container_handle = new Handle();
                synchronized (device) {
                    // The limit is checked before the duplicate scan, so with 16 containers open
                    // even a name that is already open gets SAR_MAXOPENEDCIPHEROBJCOUNT.
                    if (this.containers.size() < 16) {
                        // A name that is already in the list is refused before the native open is
                        // called, so a single application never holds two wrappers for the same
                        // name.
                        for (ILocalContainer container : (List<ILocalContainer>) this.containers) {
                            if (container.getName().equals(container_name)) {
                                throw new SecureCoreException(ResultCode.SAR_CONTAINERALREADYOPENED.value());
                            }
                        }

                        result = this.device.coreLib.OpenContainer(handleId, container_name, container_handle);

                        if (result == ResultCode.SAR_OK.value()) {
                            ILocalContainer container = new Container(this, this, container_handle.getHandle(), container_name);
                            this.containers.add(container);
                            return container;
                        }
                    } else {
                        throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
                    }
                }
            } else {
                result = ResultCode.SAR_INVALIDPARAMERR.value();
            }

            throw new SecureCoreException(result);
        }
    }

    @Override
    @Deprecated
    public ResultCode SKF_UnblockPIN(@NonNull String admin_pin, @NonNull String new_pin, @NonNull Int ret_retry_count) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    @Deprecated
    public ResultCode SKF_VerifyPIN(int pin_type, @NonNull String pin, @NonNull Int ret_retry_count) {
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    /**
     * Shared device; its monitor is the lock for all native calls, and it holds the applications
     * list that closing updates.
     */
    final SecureCoreDevice device;
}
