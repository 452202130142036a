/*
 * Exercises the password encoder and the tamper-check service of this package: password hashes
 * must match RFC 2104 HMAC-MD5 known answers and stop validating once the system key changes, and
 * verify codes must validate only for the exact message, code and key.
 */
package com.torsazo.tvpay.security.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecuritySupportTest {

    @Test
    public void encodesPasswordsWithHmacMd5() {
        DefaultPasswordEncoder encoder = new DefaultPasswordEncoder();
        encoder.setSystemkey("".getBytes());
        // RFC 2104 HMAC-MD5 of "" under the empty key
        assertEquals("7493cc4ba4cdd600b7597abd4110f6be", encoder.encodePassword("", null));
        // Hash of "secret" under the first key, kept so it can be checked again after the key
        // changes.
        String empty = encoder.encodePassword("secret", null);
        assertTrue(encoder.isPasswordValid(empty, "secret", null));
        assertFalse(encoder.isPasswordValid(empty, "Secret", null));

        // RFC 2104 test vector: key "Jefe"
        encoder.setSystemkey("Jefe".getBytes());
        assertEquals("75144961600475cfa439960616fd687e", encoder.encodePassword("what do ya want for nothing?", null));
        // A hash made under the earlier key must fail once the encoder holds a different key.
        assertFalse(encoder.isPasswordValid(empty, "secret", null));
        assertTrue(encoder.isPasswordValid(encoder.encodePassword("secret", null), "secret", null));
        encoder.setSystemkey("".getBytes());
    }

    @Test
    public void validatesVerifyCodes() {
        DefaultPreventDistortionService service = new DefaultPreventDistortionService();
        service.setSystemkey("system");
        String code = service.generateVerifyCode("amount=100");
        assertTrue(service.validateVerifyCode("amount=100", code));
        // The Object overload must accept a StringBuilder with the same text, so the message is
        // compared by content, not by type.
        assertTrue(service.validateVerifyCode((Object) new StringBuilder("amount=100"), code));
        assertFalse(service.validateVerifyCode("amount=101", code));
        // Every occurrence of the first character becomes 'b' if it was 'a', else 'a', so the
        // altered code always differs and must fail.
        assertFalse(service.validateVerifyCode("amount=100", code.replace(code.charAt(0), code.charAt(0) == 'a' ? 'b' : 'a')));
        assertFalse(service.validateVerifyCode((String) null, code));
        assertFalse(service.validateVerifyCode((Object) null, code));
        assertFalse(service.validateVerifyCode("amount=100", null));

        String selfCode = service.generateSelfVerifyCode(37L);
        assertTrue(service.validateSelfVerifyCode(37L, selfCode));
        // The wrong code is the code plus one, modulo 10, e.g. "7" gives "8" and "9" gives "0".
        assertFalse(service.validateSelfVerifyCode(37L, String.valueOf((Integer.parseInt(selfCode) + 1) % 10)));
        assertFalse(service.validateSelfVerifyCode(null, selfCode));
        // the self verify code depends on the key, not only on its length
        DefaultPreventDistortionService other = new DefaultPreventDistortionService();
        other.setSystemkey("another");
        boolean differs = false;
        // One message could give the same code under both keys by chance, so the loop needs only
        // one of 20 messages to differ.
        for (long message = 0; message < 20; message++) {
            differs |= !service.generateSelfVerifyCode(message).equals(other.generateSelfVerifyCode(message));
        }
        assertTrue(differs);
        // Even with no key set, a self verify code is produced, one character long.
        assertEquals(1, new DefaultPreventDistortionService().generateSelfVerifyCode(37L).length());
    }
}
