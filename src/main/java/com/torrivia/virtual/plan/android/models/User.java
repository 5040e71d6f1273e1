/*
 * One logged-in user, stored as the single column email of the User table, which is also the
 * primary key that log out deletes by.
 */
package com.torrivia.virtual.plan.android.models;

import com.rendarel.android.sqlitesimple.library.annotations.Column;
import com.rendarel.android.sqlitesimple.library.annotations.Table;

@Table
public class User {

	@Column(isPrimaryKey = true)
	private String email;

	public String getEmail() {
		return email;
	}
}
