package com.solroria.toodledo;

import com.solroria.toodledo.api.HotspotLoginException;

/**
 * Toodledo answered with something that is not JSON and looks like a login or error page.
 */
public class InvalidResponseException extends HotspotLoginException {
    private static final long serialVersionUID = 1L;

    public InvalidResponseException(Throwable cause) {
        super(cause);
    }
}
