package com.solroria.taskstodo.backup;

import com.c.a.b.a.g;

public final class TimeZoneAliasParser extends g {
    public TimeZoneAliasParser() { super (true); }

    @Override
    public final Object a (final String s) {
        return super.a (s == null ? s :
                s.replaceAll ("CET$", "GMT+01:00")
                .replaceAll ("CEST$", "GMT+02:00")
                .replaceAll ("EET$", "GMT+02:00")
                .replaceAll ("EEST$", "GMT+03:00")
        );
    }
}
