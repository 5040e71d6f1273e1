/*
 * Drives MainActivity under Robolectric against WebServiceStub serving stubs/plans.txt on port 80,
 * and checks what the two plan lists and the toasts show. The lists load in AsyncTask background
 * work, so each step that sends requests is followed by settle. settle loops until the task pool
 * has no active task and the main looper is idle. Tests that need other answers either restart the
 * stub on another data file or add a context for one path to the running stub. The local database,
 * meaning the logged-in user and the stored models, is checked through MainApplication alongside
 * the screen.
 */
package com.torrivia.virtual.plan.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.torrivia.virtual.plan.R;
import com.torrivia.virtual.plan.android.models.Model;
import com.torrivia.virtual.plan.android.models.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
		// A new stub for each test, stopped after it, so the users registered in one test's server
		// are gone in the next.
		stub = WebServiceStub.start(Paths.get("stubs/plans.txt"));
	}

	@After
	public void stopStub() {
		stub.stop(0);
	}

	private static MainActivity start() {
		// setup takes the activity to resumed, and settle then waits for the lists' first requests
		// to finish.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** lets the lists' requests and the main looper finish */
	private static void settle() {
		// The looper is idled first and then given time, so that work it posts can start before
		// the pool's active count is checked; the final idle delivers what the last tasks posted.
		do {
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0);
		shadowOf(getMainLooper()).idle();
	}

	/** the service answers json at this path once answer is counted down */
	private void answerLate(CountDownLatch answer, String path, String json) {
		// The JDK server routes a request to the context with the longest matching path, so this
		// one takes precedence over the stub's "/" handler for paths under it.
		stub.createContext(path, exchange -> {
			try {
				// Waits at most five seconds and then answers anyway, so a test that never counts
				// down still ends.
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private static ListView models(MainActivity activity, int container) {
		// The lookup is scoped to one container because both fragments' lists use the id models.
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
		settle();
	}

	@Test
	public void publicPlansAreListedWithTheirThumbnailsStored() throws Exception {
		MainActivity activity = start();
		List<String> publicPlans = List.of("Maison de plain-pied", "Chalet", "Villa");
		assertEquals(publicPlans, names(activity, R.id.models_public));

		ListView models = models(activity, R.id.models_public);
		List<TextView> rows = new ArrayList<TextView>();
		for (int i = 0; i < publicPlans.size(); i++) {
			// The rows are built straight from the adapter, then the test waits up to 100 rounds
			// of 50 ms for the third row to get its left drawable.
			rows.add((TextView) models.getAdapter().getView(i, null, models));
		}
		for (int i = 0; i < 100 && rows.get(2).getCompoundDrawables()[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		for (int i = 0; i < publicPlans.size(); i++) {
			assertNotNull(rows.get(i).getCompoundDrawables()[0]);
			// The public plans are expected under ids 1 to 3, each with its image bytes stored in
			// the Model table.
			assertTrue(application.getModelDAO().read(i + 1).getImage().length > 0);
		}

		// stored now, and still listed once
		assertEquals(publicPlans, names(start(), R.id.models_public));
	}

	@Test
	public void theListsShowBeforeTheServiceAnswers() throws Exception {
		// A stored user makes the user fragment ask for that email's private plans.
		application.getUserDAO().create(new Gson().fromJson("{\"email\":\"" + MARIE + "\"}", User.class));
		CountDownLatch answer = new CountDownLatch(1);
		// Both paths are held until answer is counted down, so the lists can be checked while
		// their requests are still pending.
		answerLate(answer, "/web-service/public-plans", "[{\"id\":8,\"name\":\"Plan public\"}]");
		answerLate(answer, "/web-service/private-plans/", "[{\"id\":9,\"name\":\"Plan prive\"}]");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Nothing is stored yet and the service has not answered, so both lists are empty; settle
		// is not called before these checks.
		assertEquals(List.of(), names(activity, R.id.models_public));
		assertEquals(List.of(), names(activity, R.id.models_user));

		answer.countDown();
		settle();
		assertEquals(List.of("Plan public"), names(activity, R.id.models_public));
		assertEquals(List.of("Plan prive"), names(activity, R.id.models_user));
	}

	@Test
	public void offlineOnlyTheStoredPlansAreListed() throws Exception {
		application.getModelDAO().create(new Gson().fromJson("{\"id\":7,\"name\":\"Plan garde\"}", Model.class));
		// No active network makes isOnline false, so only the plans in the Model table are listed.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertEquals(List.of("Plan garde"), names(start(), R.id.models_public));
	}

	@Test
	public void noPublicPlansGivesAnEmptyList() throws Exception {
		stub.stop(0);
		Path plans = folder.newFile("plans.txt").toPath();
		// A data file whose single plan has an owner: the stub's public list is empty and it
		// answers 404 "aucun plan", which must still give an empty list.
		Files.write(plans, List.of("4;Loft;plan-4.png;" + MARIE));
		stub = WebServiceStub.start(plans);

		assertEquals(List.of(), names(start(), R.id.models_public));
	}

	@Test
	public void registerThenLogInListsTheUsersPlans() {
		MainActivity activity = start();
		click(activity, R.id.inscription, MARIE, "secret");
		// Registering the same email a second time makes the stub answer 409, and its status
		// appears in the toast.
		click(activity, R.id.inscription, MARIE, "secret");
		assertEquals("Refusé par le serveur (409)", ShadowToast.getTextOfLatestToast());

		click(activity, R.id.connexion, MARIE, "secret");
		assertEquals(MARIE, application.getUserConnect().getEmail());
		// The plans that the data file gives to this email, each listed with its owner's email
		// set.
		assertEquals(List.of("Loft", "Duplex"), names(activity, R.id.models_user));
		for (Model model : listed(activity, R.id.models_user)) {
			assertEquals(MARIE, model.getUserEmail());
		}
	}

	@Test
	public void aWrongPasswordStoresNobody() {
		MainActivity activity = start();
		click(activity, R.id.inscription, MARIE, "secret");
		// With the wrong password the stub answers 404, so nobody is stored and the user list
		// stays empty.
		click(activity, R.id.connexion, MARIE, "faux");

		assertEquals("Refusé par le serveur (404)", ShadowToast.getTextOfLatestToast());
		assertNull(application.getUserConnect());
		assertEquals(List.of(), names(activity, R.id.models_user));
	}

	@Test
	public void anEmptyAnswerLogsNobodyIn() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.inscription, MARIE, "secret");
		click(activity, R.id.connexion, MARIE, "secret");
		// From here log in gets an empty 200 answer; userConnexion then returns null, which
		// MainActivity turns into the generic error toast.
		stub.createContext("/web-service/get-user/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});

		click(activity, R.id.connexion, "paul@example.com", "secret");
		assertEquals("Erreur de connexion", ShadowToast.getTextOfLatestToast());
		assertNull(application.getService().userConnexion("paul@example.com", "secret"));
	}

	@Test
	public void logOutForgetsTheUser() {
		MainActivity activity = start();
		click(activity, R.id.inscription, MARIE, "secret");
		click(activity, R.id.connexion, MARIE, "secret");
		// Log out clears both the stored user and the service's user, and the user list is rebuilt
		// empty.
		click(activity, R.id.deconnexion, MARIE, "secret");

		assertNull(application.getUserConnect());
		assertNull(application.getService().getUser());
		assertEquals(List.of(), names(activity, R.id.models_user));
	}
}
