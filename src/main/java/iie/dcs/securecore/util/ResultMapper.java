package iie.dcs.securecore.util;

import iie.dcs.securecore.data.ResultCode;

/**
 * Maps a numeric code back to its ResultCode constant (callers pass ResultCode.class). A value no
 * constant has gives SAR_FAIL, because the SDK calls hand the mapped code on as their non-null
 * result.
 */
public final class ResultMapper
{
    private ResultMapper() {
    }

    /**
     * A linear search over ResultCode.values(), where the first constant with an equal value wins.
     * Passing a type that ResultCode cannot be cast to throws ClassCastException.
     */
    public static <T> T fromValue(Class<T> type, int value) {
        for (ResultCode code : ResultCode.values()) {
            if (value == code.value()) {
                return type.cast(code);
            }
        }
        // A code with no matching constant becomes SAR_FAIL.
        return type.cast(ResultCode.SAR_FAIL);
    }
}
