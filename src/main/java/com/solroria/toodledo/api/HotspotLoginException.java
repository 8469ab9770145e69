package com.solroria.toodledo.api;

import java.io.IOException;

/**
 * The answer was a web page instead of JSON, e.g. the login page of a wifi hotspot.
 */
public class HotspotLoginException extends IOException {
    private static final long serialVersionUID = 1L;

    public HotspotLoginException(Throwable cause) {
        super(cause);
    }
}
