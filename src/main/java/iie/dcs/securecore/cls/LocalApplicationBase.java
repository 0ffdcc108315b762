/*
 * Declares an application's SKF calls other than creating and opening containers. The four PIN
 * calls and SKF_ClearSecureState are deprecated, and each PIN call that reports a retry count
 * takes an Int for it beside the ResultCode it returns.
 */
package iie.dcs.securecore.cls;

import androidx.annotation.NonNull;

import iie.dcs.securecore.data.Int;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.ResultCode;

import java.util.List;

/**
 * The application's SKF calls besides creating and opening containers: closing, container
 * management and the PIN calls.
 */
public interface LocalApplicationBase extends DeviceHandle
{
    @Deprecated
    ResultCode SKF_ChangePIN(int pin_type, @NonNull String old_pin, @NonNull String new_pin, @NonNull Int ret_retry_count);

    @Deprecated
    ResultCode SKF_ClearSecureState();

    ResultCode SKF_CloseApplication();

    ResultCode SKF_DeleteContainer(@NonNull String container_name);

    /**
     * The List is raw, so nothing checks its element type at compile time.
     */
    ResultCode SKF_EnumContainer(@NonNull List container_list);

    @Deprecated
    ResultCode SKF_GetPINInfo(int pin_type, @NonNull PINInfo info);

    @Deprecated
    ResultCode SKF_UnblockPIN(@NonNull String admin_pin, @NonNull String new_pin, @NonNull Int ret_retry_count);

    @Deprecated
    ResultCode SKF_VerifyPIN(int pin_type, @NonNull String pin, @NonNull Int ret_retry_count);
}
