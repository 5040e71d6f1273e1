package com.rendarel.android.http;

/**
 * A request that got no answer from the server: connection refused, timeout, interruption...
 */
public class TechnicalException extends Exception {

    private static final long serialVersionUID = 4290738122407436315L;

    public TechnicalException(String message) {
        super(message);
    }

    public TechnicalException(String message, Throwable cause) {
        super(message, cause);
    }

}
