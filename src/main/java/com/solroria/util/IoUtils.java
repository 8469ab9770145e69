/*
 * Reads streams and files fully into strings, and closes arbitrary objects without throwing.
 * readAllBytes always closes the stream it is given, so callers must not reuse it.
 */
package com.solroria.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

public final class IoUtils {

    /**
     * Reads 8 KB chunks until read returns a negative count, then closes the stream in finally,
     * even on error.
     */
    private static byte[] readAllBytes(final InputStream inStr) throws IOException {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            final byte[] buff = new byte[8192];
            while (true) {
                final int len = inStr.read(buff, 0, buff.length);
                if (0 > len) {
                    break;
                }
                bos.write(buff, 0, len);
            }
            return bos.toByteArray();
        } finally {
            closeQuietly(inStr);
        }
    }

    /**
     * Decodes with the named charset; an unknown charset name is rethrown as IOException carrying
     * the original as cause.
     */
    public static String readString(final InputStream inStr, final String enc)
            throws IOException {
        final byte[] read = readAllBytes(inStr);

        if (read == null) {
            return null;
        }
        try {
            return new String(read, enc);
        } catch (final UnsupportedEncodingException uee) {
            final IOException ioe = new IOException("Unsupported encoding: "
                    + uee.getMessage());
            ioe.initCause(uee);
            throw ioe;
        }
    }

    public static String readFileString(File file, String enc) throws IOException {
        // No separate close is needed, because readAllBytes closes this stream.
        final FileInputStream inStr = new FileInputStream(file);
        final byte[] read = readAllBytes(inStr);

        if (read == null) {
            return null;
        }
        try {
            return new String(read, enc);
        } catch (final UnsupportedEncodingException uee) {
            final IOException ioe = new IOException("Unsupported encoding: "
                    + uee.getMessage());
            ioe.initCause(uee);
            throw ioe;
        }
    }

    /**
     * First calls close on a Closeable and logs any failure. It then asks a public isClosed()
     * method, if the class has one, and stops when that reports true. Otherwise it invokes a
     * public no-arg close() by reflection, so non-Closeable types with close() work too.
     */
    public static void closeQuietly(final Object any) {
        if (any == null) {
            return;
        }
        if (any instanceof Closeable) {
            try {
                ((Closeable) any).close();
            } catch (final Exception ex) {
                Logger.error(ex);
            }
        }
        // A Closeable therefore gets close() a second time unless isClosed reports true;
        // Closeable's contract makes a repeated close have no effect.
        boolean closed = false;
        try {
            final Method isClosed = any.getClass().getMethod("isClosed");
            if (isClosed != null) {
                closed = (Boolean) isClosed.invoke(any);
            }
        } catch (final NoSuchMethodException ex) {
        } catch (final Exception ex) {
            Logger.error(ex);
        }
        if (closed) {
            return;
        }

        try {
            // Objects without a public close() end here in a logged NoSuchMethodException.
            final Method close = any.getClass().getMethod("close");
            close.invoke(any);
        } catch (final Exception ex) {
            Logger.error(ex);
        }
    }

}
