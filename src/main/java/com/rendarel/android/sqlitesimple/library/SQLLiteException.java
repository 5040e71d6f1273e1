package com.rendarel.android.sqlitesimple.library;

/**
 * Wrapper exception to a SQLite Exception
 */
public class SQLLiteException extends Exception {

    private static final long serialVersionUID = -6611080234840641331L;

    /**
     * Constructor
     * @param cause the original exception
     */
    public SQLLiteException(Exception cause) {
        // The message becomes the cause's toString(); a null cause gives a null message.
        super(cause);
    }

}
