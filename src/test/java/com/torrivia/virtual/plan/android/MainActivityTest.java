package com.torrivia.virtual.plan.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.torrivia.virtual.plan.R;
import com.torrivia.virtual.plan.android.models.Model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServiceStub;

/**
 * The screens as the app shows them, against the web service stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String MARIE = "marie@example.com";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

	private HttpServer stub;

	@Before
	public void startStub() throws Exception {
		stub = WebServiceStub.start(Paths.get("stubs/plans.txt"));
	}

	@After
	public void stopStub() {
		stub.stop(0);
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private static ListView models(MainActivity activity, int container) {
		return (ListView) activity.findViewById(container).findViewById(R.id.models);
	}

	private static List<Model> listed(MainActivity activity, int container) {
		ListView models = models(activity, container);
		List<Model> listed = new ArrayList<Model>();
		for (int i = 0; i < models.getAdapter().getCount(); i++) {
			listed.add((Model) models.getAdapter().getItem(i));
		}
		return listed;
	}

	private static List<String> names(MainActivity activity, int container) {
		List<String> names = new ArrayList<String>();
		for (Model model : listed(activity, container)) {
			names.add(model.getName());
		}
		return names;
	}

	private static void click(MainActivity activity, int button, String email, String mdp) {
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.mdp)).setText(mdp);
		((EditText) activity.findViewById(R.id.nom)).setText("Marie");
		activity.findViewById(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void publicPlansAreListedWithTheirThumbnailsStored() throws Exception {
		MainActivity activity = start();
		List<String> publicPlans = List.of("Maison de plain-pied", "Chalet", "Villa");
		assertEquals(publicPlans, names(activity, R.id.models_public));

		ListView models = models(activity, R.id.models_public);
		List<TextView> rows = new ArrayList<TextView>();
		for (int i = 0; i < publicPlans.size(); i++) {
			rows.add((TextView) models.getAdapter().getView(i, null, models));
		}
		for (int i = 0; i < 100 && rows.get(2).getCompoundDrawables()[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		for (int i = 0; i < publicPlans.size(); i++) {
			assertNotNull(rows.get(i).getCompoundDrawables()[0]);
			assertTrue(application.getModelDAO().read(i + 1).getImage().length > 0);
		}

		// stored now, and still listed once
		assertEquals(publicPlans, names(start(), R.id.models_public));
	}

	@Test
	public void offlineOnlyTheStoredPlansAreListed() throws Exception {
		application.getModelDAO().create(new Gson().fromJson("{\"id\":7,\"name\":\"Plan garde\"}", Model.class));
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertEquals(List.of("Plan garde"), names(start(), R.id.models_public));
	}

	@Test
	public void noPublicPlansGivesAnEmptyList() throws Exception {
		stub.stop(0);
		Path plans = folder.newFile("plans.txt").toPath();
		Files.write(plans, List.of("4;Loft;plan-4.png;" + MARIE));
		stub = WebServiceStub.start(plans);

		assertEquals(List.of(), names(start(), R.id.models_public));
	}

	@Test
	public void registerThenLogInListsTheUsersPlans() {
		MainActivity activity = start();
		click(activity, R.id.inscription, MARIE, "secret");
		click(activity, R.id.inscription, MARIE, "secret");
		assertEquals("Refusé par le serveur (409)", ShadowToast.getTextOfLatestToast());

		click(activity, R.id.connexion, MARIE, "secret");
		assertEquals(MARIE, application.getUserConnect().getEmail());
		assertEquals(List.of("Loft", "Duplex"), names(activity, R.id.models_user));
		for (Model model : listed(activity, R.id.models_user)) {
			assertEquals(MARIE, model.getUserEmail());
		}
	}

	@Test
	public void aWrongPasswordStoresNobody() {
		MainActivity activity = start();
		click(activity, R.id.inscription, MARIE, "secret");
		click(activity, R.id.connexion, MARIE, "faux");

		assertEquals("Refusé par le serveur (404)", ShadowToast.getTextOfLatestToast());
		assertNull(application.getUserConnect());
		assertEquals(List.of(), names(activity, R.id.models_user));
	}

	@Test
	public void logOutForgetsTheUser() {
		MainActivity activity = start();
		click(activity, R.id.inscription, MARIE, "secret");
		click(activity, R.id.connexion, MARIE, "secret");
		click(activity, R.id.deconnexion, MARIE, "secret");

		assertNull(application.getUserConnect());
		assertNull(application.getService().getUser());
		assertEquals(List.of(), names(activity, R.id.models_user));
	}
}
