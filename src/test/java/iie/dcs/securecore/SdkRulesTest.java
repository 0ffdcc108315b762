package iie.dcs.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iie.dcs.securecore.data.ContainerType;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.util.ResultMapper;
import iie.dcs.utils.ParamValidator;
import iie.dcs.utils.StringUtils;

import org.junit.Test;

/** The plain rules the SDK calls rest on: code mapping, parameter checks, hex text. */
public class SdkRulesTest {

    @Test
    public void resultMapperMapsKnownValuesAndUnknownOnes() {
        assertEquals(ResultCode.SAR_PININCORRECT, ResultMapper.fromValue(ResultCode.class, 0x0A000024));
        assertEquals(ContainerType.SM2_COOP, ResultMapper.fromValue(ContainerType.class, 2));
        // an unknown code is a failure, never null, for ResultCode; other enums give null
        assertEquals(ResultCode.SAR_FAIL, ResultMapper.fromValue(ResultCode.class, 0x12345));
        assertNull(ResultMapper.fromValue(ContainerType.class, 99));
    }

    @Test
    public void paramValidatorEdges() {
        String name64 = "a234567890123456789012345678901234567890123456789012345678901234";
        assertTrue(ParamValidator.isValidName(name64));
        assertFalse(ParamValidator.isValidName(name64 + "5"));
        assertFalse(ParamValidator.isValidName(""));
        assertFalse(ParamValidator.isValidName("app/one"));
        assertFalse(ParamValidator.isValidName(null));

        assertTrue(ParamValidator.isValidFileName("data.bin"));
        assertFalse(ParamValidator.isValidFileName(".hidden"));

        assertFalse(ParamValidator.isValidPin("12345"));
        assertTrue(ParamValidator.isValidPin("123456"));
        assertTrue(ParamValidator.isValidPin("Abc!123456789012"));
        assertFalse(ParamValidator.isValidPin("Abc!1234567890123"));
        assertFalse(ParamValidator.isValidPin("123 456"));

        assertTrue(ParamValidator.isValidAppId("app_01-x"));
        assertFalse(ParamValidator.isValidAppId("app 01"));
        assertTrue(ParamValidator.isValidAppSecret(name64 + name64));
        assertFalse(ParamValidator.isValidAppSecret(name64 + name64 + "x"));
    }

    @Test
    public void hexRoundTripAndOddLength() {
        byte[] bytes = {0x00, 0x0A, (byte) 0xBC, (byte) 0xFF};
        assertEquals("000ABCFF", StringUtils.bytesToHexString(bytes));
        assertArrayEquals(bytes, StringUtils.hexStringToBytes("000abcff"));
        // odd length reads as if a leading '0' were there
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, StringUtils.hexStringToBytes("ABC"));
        assertEquals("0ABC", StringUtils.bytesToHexString(StringUtils.hexStringToBytes("ABC")));
        assertEquals(0, StringUtils.hexStringToBytes(null).length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void hexRejectsNonHexDigits() {
        StringUtils.hexStringToBytes("0G");
    }
}
