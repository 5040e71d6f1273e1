/*
 * Hosts two fragment containers, one for the public plans and one for the connected user's plans,
 * and has three button handlers that take the clicked View. Log in asks the web service for the
 * user, stores it through the user DAO as the local record of who is connected, then rebuilds the
 * user's plan list. Log out clears that record and rebuilds the list. Failures from the service or
 * the database become a toast through erreur.
 */
package com.torrivia.virtual.plan.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rendarel.android.http.TechnicalException;
import com.rendarel.android.sqlitesimple.library.SQLLiteException;
import com.torrivia.virtual.plan.R;
import com.torrivia.virtual.plan.android.exceptions.UserConnexionException;
import com.torrivia.virtual.plan.android.fragments.ModelsPublicFragment;
import com.torrivia.virtual.plan.android.fragments.ModelsUserFragment;
import com.torrivia.virtual.plan.android.models.User;

import org.apache.http.client.HttpResponseException;

/**
 * The public plans, the plans of the connected user, and the form to log in, register and log out.
 */
public class MainActivity extends FragmentActivity {

	private MainApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		application = (MainApplication) getApplication();
		// Only on a fresh start: after recreation the fragment manager restores the fragments
		// itself, and adding here again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.models_public, new ModelsPublicFragment()).commit();
			showModelsUser();
		}
	}

	public void connexion(View view) {
		try {
			// userConnexion can return null, as the empty-answer test shows, and that is handled
			// as a failed log in.
			User user = application.getService().userConnexion(text(R.id.email), text(R.id.mdp));
			if (user == null) {
				throw new UserConnexionException("User non connecte");
			}
			try {
				// The user is stored before showModelsUser so the new fragment finds it; storing
				// an email that is already there fails on the primary key and shows the error
				// toast.
				application.getUserDAO().create(user);
			} catch (SQLLiteException e) {
				throw new UserConnexionException(e);
			}
			showModelsUser();
		} catch (HttpResponseException | TechnicalException | UserConnexionException e) {
			erreur(e);
		}
	}

	public void inscription(View view) {
		try {
			application.getService().userInscription(text(R.id.email), text(R.id.mdp), text(R.id.nom));
		} catch (HttpResponseException | TechnicalException e) {
			erreur(e);
		}
	}

	public void deconnexion(View view) {
		try {
			application.getService().userDeconnexion();
			// Every stored user is removed, not only the first, so getUserConnect returns null
			// afterwards.
			for (User user : application.getUserDAO().readAllAsc()) {
				application.getUserDAO().delete(user.getEmail());
			}
			showModelsUser();
		} catch (TechnicalException e) {
			erreur(e);
		}
	}

	private void showModelsUser() {
		// replace rather than add, so each call swaps in a fresh fragment that loads the user's
		// plans again.
		getSupportFragmentManager().beginTransaction().replace(R.id.models_user, new ModelsUserFragment()).commit();
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	/**
	 * For an HTTP error the toast shows the status, for example "Refusé par le serveur (409)" for
	 * a second registration in the tests; every other exception shows the generic text.
	 */
	private void erreur(Exception e) {
		// the message of these exceptions is a whole stack trace: only the status is shown
		String message = e instanceof HttpResponseException
				? getString(R.string.erreur_http, ((HttpResponseException) e).getStatusCode()) : getString(R.string.erreur);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
