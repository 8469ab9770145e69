package com.solroria.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 signatures and keys for the Toodledo API, as lower-case hex. */
public final class Crypto {

    private Crypto() {
    }

    /** md5(text), e.g. of the password. */
    public static String hash(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** md5(value + appToken): the request signature. */
    public static String sign(String value, String appToken) {
        return hash(value + appToken);
    }

    /** md5(passwordHash + appToken + sessionToken): the session key. */
    public static String deriveKey(String passwordHash, String appToken, String sessionToken) {
        return hash(passwordHash + appToken + sessionToken);
    }
}
