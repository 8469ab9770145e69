/*
 * Encodes bytes as uppercase hex text; null or empty input gives "".
 */
package com.solroria.util;

public final class HexUtils {

    private static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String toHex(final byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        final StringBuilder result = new StringBuilder((data.length + 1) / 2);
        for (final byte b : data) {
            // The mask drops sign extension: byte -91 shifts to -6, and masking gives 10, the
            // digit A.
            result.append(HEX_CHARS[(b >> 4) & 0x0f]);
            result.append(HEX_CHARS[b & 0x0f]);
        }
        return result.toString();
    }

}
