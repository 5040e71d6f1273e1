/*
 * Checked exception for a missing user connection, built either from a message or by wrapping a
 * SQLLiteException as its cause.
 */
package com.torrivia.virtual.plan.android.exceptions;

import com.rendarel.android.sqlitesimple.library.SQLLiteException;

public class UserConnexionException extends Exception {

	private static final long serialVersionUID = 785090578867117446L;

	public UserConnexionException(String msg) {
		super(msg);
	}

	public UserConnexionException(SQLLiteException e) {
		super(e);
	}

}
