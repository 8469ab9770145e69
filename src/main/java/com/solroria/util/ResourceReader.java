/*
 * Reads a raw resource as UTF-8 text; on IOException it saves a crash report and returns "".
 */
package com.solroria.util;

import android.content.Context;

import com.solroria.errorreport.CrashReporter;

import java.io.IOException;

public final class ResourceReader {

    public static String readRawResource(final Context context, final int id) {
        String res = "";
        try {
            res = IoUtils.readString(
                    context.getResources().openRawResource(id),
                    "utf-8");
        } catch (final IOException e) {
            CrashReporter.saveReport(context, e);
        }
        return res;
    }

}
