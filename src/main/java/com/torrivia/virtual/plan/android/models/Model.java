/*
 * Holds one plan both as parsed from the service's JSON and as a row of the Model table, with id
 * as the primary key. The DAO fills and reads the private fields by reflection, and only image and
 * userEmail have setters. Equality and hash use only id, so two copies of a plan with different
 * images or owners count as equal.
 */
package com.torrivia.virtual.plan.android.models;

import com.rendarel.android.sqlitesimple.library.annotations.Column;
import com.rendarel.android.sqlitesimple.library.annotations.Table;

/**
 * A house plan, as the web service gives it; the image holds the PNG bytes of its thumbnail.
 */
@Table
public class Model {

	@Column(isPrimaryKey = true)
	private int id;

	@Column
	private String name;

	@Column
	private String urlImage;

	/**
	 * Stored as a BLOB; while it is null the DAO writes NULL and reads null back.
	 */
	@Column
	private byte[] image;

	@Column
	private String userEmail;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only id, which keeps equals consistent with hashCode returning that same id.
		return o instanceof Model && ((Model) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Model [id=" + id + ", name=" + name + ", urlImage=" + urlImage + ", userEmail=" + userEmail + "]";
	}
}
