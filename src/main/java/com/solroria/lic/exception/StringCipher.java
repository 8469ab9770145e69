package com.solroria.lic.exception;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings for storage on this device (AES). The key is derived from the salt, the
 * package name and the device id, so a value only decrypts on the device and app that wrote it.
 */
public final class StringCipher {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HEADER = "com.solroria.lic.StringCipher-1|";
    private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};

    private final SecretKey secret;

    public StringCipher(final byte[] salt, final String packageName, final String deviceId) {
        try {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            final KeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cipher unavailable", e);
        }
    }

    /** Base64 of the encrypted value; null stays null. */
    public String encrypt(final String original) {
        if (original == null) {
            return null;
        }
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            return Base64.encodeToString(cipher.doFinal((HEADER + original).getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid environment", e);
        }
    }

    /** The original value; null stays null. Throws when the value was not written with this key. */
    public String decrypt(final String encrypted) throws LicenseException {
        if (encrypted == null) {
            return null;
        }
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
            final String result = new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
            if (!result.startsWith(HEADER)) {
                throw new LicenseException("Header not found (invalid data or key): " + encrypted);
            }
            return result.substring(HEADER.length());
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseException(e.getMessage() + ": " + encrypted);
        }
    }
}
