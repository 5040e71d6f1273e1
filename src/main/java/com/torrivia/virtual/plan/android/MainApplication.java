/*
 * Creates the two DAOs over the shared database and the web service client once, in onCreate, and
 * hands them to the activity and fragments through getters. isOnline answers from the device's
 * network state. getUserConnect answers from the user table, where a stored row means someone is
 * logged in.
 */
package com.torrivia.virtual.plan.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrivia.virtual.plan.android.dao.ModelDAO;
import com.torrivia.virtual.plan.android.dao.UserDAO;
import com.torrivia.virtual.plan.android.models.User;
import com.torrivia.virtual.plan.android.services.WebService;

import java.util.List;

public class MainApplication extends Application {

	public static final String DB = "virtual_plan.db";

	private ModelDAO modelDAO;
	private UserDAO userDAO;
	private WebService service;

	@Override
	public void onCreate() {
		super.onCreate();
		modelDAO = new ModelDAO(this);
		userDAO = new UserDAO(this);
		service = new WebService(this);
	}

	public ModelDAO getModelDAO() {
		return modelDAO;
	}

	public UserDAO getUserDAO() {
		return userDAO;
	}

	public WebService getService() {
		return service;
	}

	public boolean isOnline() {
		// getActiveNetworkInfo gives null when there is no network, and that counts as offline.
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * @return the user stored in the local database, or null
	 */
	public User getUserConnect() {
		List<User> users = userDAO.readAllAsc();
		// With several stored users, the one with the lowest email in sort order is returned.
		return users.isEmpty() ? null : users.get(0);
	}
}
