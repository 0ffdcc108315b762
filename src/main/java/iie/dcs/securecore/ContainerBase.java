package iie.dcs.securecore;

import iie.dcs.securecore.cls.DeviceHandle;
import iie.dcs.securecore.data.DataKind;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.util.ResultMapper;

/**
 * Common part of the device, applications, containers, hashes, session keys, MACs and agreements:
 * the parent it was opened from, its own native handle (handleId, whatever the kind; the container
 * code reads the same handle as containerHandle), its name, its kind, and whether it is still
 * open. Subclasses take themselves out of their owner's list and then call SKF_CloseHandle here,
 * which releases the native object.
 */
abstract class ContainerBase implements DeviceHandle {
    final DeviceHandle parent;
    final int handleId;
    final int containerHandle;
    final String name;
    DataKind kind;
    private boolean opened = true;

    ContainerBase(DeviceHandle parent, int handle, String name) {
        this.parent = parent;
        this.handleId = handle;
        this.containerHandle = handle;
        this.name = name;
    }

    final boolean isOpened() {
        return opened;
    }

    @Override
    public int getHandle() {
        return handleId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DeviceHandle getParent() {
        return parent;
    }

    /**
     * Releases the native object that matches the kind: CloseApplication, CloseContainer, or
     * CloseHandle(parent's handle, own handle) for a hash, session key, MAC or agreement; the
     * device has none. The object counts as closed afterwards whatever the native result, which is
     * returned. Runs under the device's monitor, like every native call.
     */
    @Override
    public ResultCode SKF_CloseHandle() {
        // A second close returns SAR_ALREADYCLOSED without a native call, so the native object is
        // released at most once.
        if (!opened) {
            return ResultCode.SAR_ALREADYCLOSED;
        }

        // Walks up the parent chain to the root; the cast below requires that root to be the
        // SecureCoreDevice.
        DeviceHandle root = this;
        while (null != root.getParent()) {
            root = root.getParent();
        }
        SecureCoreDevice device = (SecureCoreDevice) root;

        int result = ResultCode.SAR_OK.value();
        synchronized (device) {
            switch (kind) {
                case Application:
                    result = device.coreLib.CloseApplication(handleId);
                    break;
                case Container:
                    result = device.coreLib.CloseContainer(handleId);
                    break;
                case Hash:
                case SessionKey:
                case Mac:
                case Agreement:
                    result = device.coreLib.CloseHandle(parent.getHandle(), handleId);
                    break;
                // The device kind has no native close, so result stays SAR_OK.
                default:
                    break;
            }
            // Set even when the native close fails, so a failed close is never retried through
            // this object.
            opened = false;
        }

        return ResultMapper.fromValue(ResultCode.class, result);
    }
}
