/*
 * Checks the limits ParamValidator puts on names, file names, PINs, app ids and secrets, and
 * checks that PaddingType's PKCS5 unpad reverses its pad and rejects a bad last byte. Only static
 * calls are used, so no device or application is set up.
 */
package iie.dcs.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iie.dcs.securecore.data.PaddingType;
import iie.dcs.utils.ParamValidator;

import org.junit.Test;

/** The parameter checks and the padding that the SDK calls rest on. */
public class SdkRulesTest {

    @Test
    public void paramValidatorEdges() {
        // 64 characters is the longest name accepted; 65 fails.
        String name64 = "a234567890123456789012345678901234567890123456789012345678901234";
        assertTrue(ParamValidator.isValidName(name64));
        assertFalse(ParamValidator.isValidName(name64 + "5"));
        assertFalse(ParamValidator.isValidName(""));
        assertFalse(ParamValidator.isValidName("app/one"));
        assertFalse(ParamValidator.isValidName(null));

        assertTrue(ParamValidator.isValidFileName("data.bin"));
        assertFalse(ParamValidator.isValidFileName(".hidden"));

        // PINs of 6 to 16 characters pass, 5 and 17 fail, and a space is refused.
        assertFalse(ParamValidator.isValidPin("12345"));
        assertTrue(ParamValidator.isValidPin("123456"));
        assertTrue(ParamValidator.isValidPin("Abc!123456789012"));
        assertFalse(ParamValidator.isValidPin("Abc!1234567890123"));
        assertFalse(ParamValidator.isValidPin("123 456"));

        assertTrue(ParamValidator.isValidAppId("app_01-x"));
        assertFalse(ParamValidator.isValidAppId("app 01"));
        // A secret of 128 characters passes; 129 fails.
        assertTrue(ParamValidator.isValidAppSecret(name64 + name64));
        assertFalse(ParamValidator.isValidAppSecret(name64 + name64 + "x"));
    }

    @Test
    public void pkcs5UnpadUndoesThePadAndRefusesAPadByteOver16() {
        // 12 zero bytes come back unchanged after padding and unpadding.
        assertArrayEquals(new byte[12], PaddingType.PKCS5Unpad(PaddingType.PKCS5Pad(new byte[12])));
        byte[] wronglyKeyed = new byte[16];
        // A last byte of 0x90 (144) asks for more than 16 pad bytes, so unpad gives null.
        wronglyKeyed[15] = (byte) 0x90;
        assertNull(PaddingType.PKCS5Unpad(wronglyKeyed));
    }
}
