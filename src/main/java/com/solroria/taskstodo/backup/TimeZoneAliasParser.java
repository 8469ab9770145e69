/*
 * XStream date converter that replaces a trailing CET, CEST, EET or EEST zone name with a fixed
 * GMT offset before parsing, so such dates can be read; for example CEST becomes GMT+02:00.
 */
package com.solroria.taskstodo.backup;

import com.thoughtworks.xstream.converters.basic.DateConverter;

public final class TimeZoneAliasParser extends DateConverter {
    /**
     * Lenient parsing.
     */
    public TimeZoneAliasParser() { super (true); }

    @Override
    public final Object fromString (final String s) {
        return super.fromString (s == null ? s :
                s.replaceAll ("CET$", "GMT+01:00")
                .replaceAll ("CEST$", "GMT+02:00")
                .replaceAll ("EET$", "GMT+02:00")
                .replaceAll ("EEST$", "GMT+03:00")
        );
    }
}
