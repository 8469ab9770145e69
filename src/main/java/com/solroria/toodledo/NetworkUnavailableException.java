package com.solroria.toodledo;

import java.io.IOException;

/**
 * A request failed and the Toodledo server cannot be reached.
 */
public class NetworkUnavailableException extends IOException {
    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException(Throwable cause) {
        super(cause);
    }
}
