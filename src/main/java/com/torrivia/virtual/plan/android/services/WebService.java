/*
 * Client for the plan web service, built on HttpSimple. getUriBuilder supplies the base address,
 * and each call issues a GET on a named path with extra values, then parses the JSON reply with
 * Gson. It also tracks the signed-in user: userConnexion sets it, userDeconnexion clears it, and
 * getModelsByUser needs it present, filling it from the application when empty. HTTP error
 * responses are logged with their status and rethrown for callers to handle.
 */
package com.torrivia.virtual.plan.android.services;

import android.net.Uri;
import android.util.Log;

import com.torrivia.virtual.plan.android.MainApplication;
import com.torrivia.virtual.plan.android.exceptions.UserConnexionException;
import com.torrivia.virtual.plan.android.models.Model;
import com.torrivia.virtual.plan.android.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rendarel.android.http.HttpSimple;
import com.rendarel.android.http.TechnicalException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class WebService extends HttpSimple {

	static final String TAG = "WebService";

	private User user;

	private Gson gson;
	private MainApplication application;

	public WebService(MainApplication application) {
		this.application = application;
		gson = new GsonBuilder().create();
	}

	public void setUser(User user) {
		this.user = user;
	}

	private static final String contextPath = "web-service/";

	private static final String GET_USER = "get-user";
	private static final String GET_MODELS_PUBLIC = "public-plans";
	private static final String GET_MODELS_BY_USER = "private-plans";
	private static final String USER_INSCRIPTION = "inscription";

	@Override
	public Uri.Builder getUriBuilder() {

		// Base address for requests: the service host followed by contextPath.
		return Uri.parse("http://webhost.example/" + contextPath).buildUpon();
	}

	public User userConnexion(String email, String mdp) throws TechnicalException, HttpResponseException {
		User user;
		try {
			// No query map is passed; the email and mdp go to requestGET as extra values after the
			// path.
			String json = requestGET(null, GET_USER, email, mdp);
			Type type = new TypeToken<User>() {
			}.getType();

			user = gson.fromJson(json, type);

			// If the parse gives null, any earlier user stays in the field, while null is still
			// returned to the caller.
			if (user != null) {
				this.user = user;
			}
		} catch (HttpResponseException e) {
			Log.w(TAG, "HttpResponseException code : " + e.getStatusCode());
			throw e;
		}
		return user;
	}

	public void userDeconnexion() throws TechnicalException {
		user = null;
	}

	private void checkUserConnected() throws UserConnexionException {
		// Falls back to the application's connected user only when none is held, and keeps it for
		// later calls.
		user = user == null ? application.getUserConnect() : user;
		if (user == null) {
			throw new UserConnexionException("User non connecte");
		}
	}

	public User getUser() {
		return user;
	}

	public void userInscription(String email, String mdp, String nom) throws TechnicalException, HttpResponseException {
		Log.i(TAG, "userInscription : " + email + ", pseudo : " + nom);
		try {
			requestGET(null, USER_INSCRIPTION, email, mdp, nom);
		} catch (HttpResponseException e) {
			Log.w(TAG, "HttpResponseException code : " + e.getStatusCode());
			throw e;
		}
	}

	public List<Model> getModelsPublic() throws TechnicalException, HttpResponseException {

		HashMap<String, String> params = new HashMap<String, String>();
		try {
			String json = requestGET(params, GET_MODELS_PUBLIC);
			return getModels(json);
		} catch (HttpResponseException e) {
			Log.w(TAG, "HttpResponseException code : " + e.getStatusCode());
			throw e;
		}
	}

	public List<Model> getModelsByUser() throws TechnicalException, UserConnexionException, HttpResponseException {
		List<Model> models;
		checkUserConnected();

		HashMap<String, String> params = new HashMap<String, String>();

		try {
			// The connected user's email is passed after the path, so the request carries that
			// user's identity.
			String json = requestGET(params, GET_MODELS_BY_USER, this.user.getEmail());
			models = getModels(json);
		} catch (HttpResponseException e) {
			Log.w(TAG, "HttpResponseException code : " + e.getStatusCode());
			throw e;
		}
		return models;
	}

	private List<Model> getModels(String json) throws TechnicalException {
		Log.d(TAG, "getModels : " + json);

		Type type = new TypeToken<List<Model>>() {
		}.getType();

		List<Model> models = gson.fromJson(json, type);

		// Gson returns null for a JSON null body; callers always get a list, empty in that case.
		if (models == null) {
			models = new ArrayList<Model>();
		}

		return models;
	}
}
