package com.solroria.lic.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StringCipherTest {

    @Test
    public void decryptsOnlyWithTheSameDevice() throws Exception {
        final byte[] salt = new byte[20];
        final String stored = new StringCipher(salt, "com.solroria.taskstodo", "device1").encrypt("secret pw");

        assertEquals("secret pw", new StringCipher(salt, "com.solroria.taskstodo", "device1").decrypt(stored));
        try {
            new StringCipher(salt, "com.solroria.taskstodo", "device2").decrypt(stored);
            fail("decrypted with another device id");
        } catch (LicenseException expected) {
        }
    }
}
