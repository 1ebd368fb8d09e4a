/*
 * Robolectric tests of ProfileActivity, always opened through the Game's Profile button. Before
 * each test a ScoreServer starts on a free port, and its URL goes into the coloris3.server system
 * property; both are undone after the test. The profile talks to the server off the main thread,
 * so the tests pump the main looper with await until a result shows. GameTest uses the static
 * helpers idle and await too. The tests cover loading the profile and syncing the score,
 * submitting fields, refusing an odd reply, and the network-error dialog.
 */
package biz.valdelix.coloris3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ScoreServer server;
	private String uid;

	static void idle() {
		// The main looper is paused under Robolectric, so posted work such as UI updates from
		// background threads runs only here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background calls go on. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds. The final assert turns a timeout into a
		// test failure rather than a hang.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Before
	public void startServer() throws Exception {
		server = new ScoreServer(0);
		System.setProperty("coloris3.server", "http://127.0.0.1:" + server.getPort() + "/coloris3/SS");
		// Game sends this same hashed device id as the "uid" extra; openProfile asserts it.
		uid = App.instance.getHashedDeviceId();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("coloris3.server");
	}

	/** Opens the profile through the game's Profile button. */
	private ProfileActivity openProfile() {
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		game.findViewById(R.id.profileButton).performClick();
		// Robolectric records the intent given to startActivity without launching anything; the
		// profile is then built from that intent.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(uid, intent.getStringExtra("uid"));
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static String text(ProfileActivity profile, int id) {
		return ((EditText) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void profileIsFilledFromTheServerAndSyncsTheScore() throws Exception {
		// Seeds the server with a score of 50 and profile fields for this uid before the profile
		// opens.
		ProfileActivity.syncScore(uid, 50);
		ProfileActivity.submitProfile("Ann", "Hello", "ann.example", uid);
		// The local best (80) is above the server's 50, so the first sync raises the server to 80.
		ProfileActivity.saveScore(app, 80);
		ProfileActivity profile = openProfile();
		await(() -> text(profile, R.id.nick).equals("Ann"));
		assertEquals("ann.example", text(profile, R.id.website));
		assertEquals("Hello", text(profile, R.id.comment));
		// Opening the profile saved the intent's uid locally.
		assertEquals(uid, ProfileActivity.getUid(app));
		// the first sync sent the local best
		assertEquals(80, ProfileActivity.syncScore(uid, 0).score);

		// with the uid saved, the server's score is taken
		ProfileActivity.saveScore(app, 100);
		openProfile();
		// The local best drops from 100 to 80, even though 100 is higher.
		await(() -> ProfileActivity.getScore(app) == 80);
	}

	@Test
	public void saveAndSubmitStoresAndSendsTheFields() throws Exception {
		ProfileActivity profile = openProfile();
		// Waits for the first sync to store the uid, so the submission below goes to this player.
		await(() -> ProfileActivity.getUid(app).equals(uid));
		((EditText) profile.findViewById(R.id.nick)).setText("Bob");
		((EditText) profile.findViewById(R.id.website)).setText("bob.example");
		((EditText) profile.findViewById(R.id.comment)).setText("Hi");
		profile.findViewById(R.id.saveAndSubmitButton).performClick();
		assertTrue(profile.isFinishing());
		assertEquals("Bob", app.getSharedPreferences("profile", 0).getString("nick", ""));
		assertEquals("bob.example", app.getSharedPreferences("profile", 0).getString("website", ""));
		assertEquals("Hi", app.getSharedPreferences("profile", 0).getString("comment", ""));
		// A sync with score 0 reads the stored player back unchanged, because ScoreServer keeps
		// the higher score and returns the whole record.
		await(() -> "Bob".equals(ProfileActivity.syncScore(uid, 0).nick));
		ProfileActivity.ProfileData stored = ProfileActivity.syncScore(uid, 0);
		assertEquals("bob.example", stored.website);
		assertEquals("Hi", stored.comment);
	}

	@Test
	public void syncScoreRefusesAnAnswerHoldingOtherClasses() throws Exception {
		// A separate server whose reply map holds a java.util.Date next to the score; syncScore
		// must return null for it rather than the data.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			HashMap<String, Object> answer = new HashMap<String, Object>();
			answer.put("score", 7);
			answer.put("since", new Date());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(answer);
			out.flush();
			// The length is sent exactly, since the whole body is built before the headers go out.
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		other.start();
		// The path "/" matches the context registered above.
		System.setProperty("coloris3.server", "http://127.0.0.1:" + other.getAddress().getPort() + "/");
		try {
			assertNull(ProfileActivity.syncScore(uid, 7));
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void unreachableServerShowsNetworkErrorAndCloses() throws Exception {
		// Port 1 on the local host is used so the connection fails.
		System.setProperty("coloris3.server", "http://127.0.0.1:1/coloris3/SS");
		ProfileActivity profile = openProfile();
		// The latest dialog is a ProgressDialog while loading; the loop waits until another dialog
		// replaces it.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network error", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The OK click's effect runs only once the main looper is idled, after which the profile
		// is finishing.
		idle();
		assertTrue(profile.isFinishing());
	}
}
