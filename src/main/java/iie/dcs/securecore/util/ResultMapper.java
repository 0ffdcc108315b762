package iie.dcs.securecore.util;

import iie.dcs.securecore.data.ResultCode;

import java.lang.reflect.Method;

/**
 * Maps a numeric code back to the constant of a value enum (ResultCode, Algorithm, ContainerType,
 * PaddingType: each has a public value()). A value no constant has gives SAR_FAIL for ResultCode,
 * because the SDK calls hand the mapped code on as their non-null result, and null for the other
 * enums.
 */
public final class ResultMapper
{
    private ResultMapper() {
    }

    public static <T> T fromValue(Class<T> type, int value) {
        T[] constants = type.getEnumConstants();
        if (null == constants) {
            throw new IllegalArgumentException(type.getName() + " is not an enum");
        }

        try {
            Method valueOf = type.getMethod("value");
            for (T constant : constants) {
                if (value == (Integer) valueOf.invoke(constant)) {
                    return constant;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " has no value()", e);
        }

        return (ResultCode.class == type) ? type.cast(ResultCode.SAR_FAIL) : null;
    }
}
