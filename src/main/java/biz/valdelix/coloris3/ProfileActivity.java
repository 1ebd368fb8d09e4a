/*
 * Shows and edits a player profile for a uid passed in the launching intent, keeping uid, score,
 * nick, comment and website in the "profile" shared preferences. On create, a background task
 * posts the uid and possibly the local score to a server as a serialized map and gets back score
 * and profile text. The UI thread then stores score and uid and fills three text fields. The save
 * button copies the fields to preferences, sends them to the same server on a separate thread and
 * closes the activity.
 */
package biz.valdelix.coloris3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends Activity {

	/**
	 * Filled by syncScore from the server's reply map; nick, comment and website stay null when
	 * the map lacks those keys.
	 */
	public static class ProfileData {
		public int score;
		public String nick;
		public String comment;
		public String website;
	}

	/**
	 * Assigned only in onPostExecute after a successful sync; saveAndSubmit reads them.
	 */
	private EditText nickField;
	private EditText websiteField;
	private EditText commentField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// A missing or empty uid ends onCreate before any layout is set or any request is made.
		final String uid = intent.getExtras().getString("uid");
		if (uid == null || uid.length() <= 0) {
			// no uid
			return;
		}
		setContentView(R.layout.profile);
		// Read before the task starts: an empty value means no uid is stored yet, so the local
		// score is uploaded; otherwise 0 is sent and the server's score is only fetched.
		final String savedUid = getUid(ProfileActivity.this);
		final ProgressDialog progressDialog = ProgressDialog.show(
				ProfileActivity.this, "Please wait...", "Loading...");
		// Not cancelable, so the user waits until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new AsyncTask<Void, Void, ProfileData>() {
			@Override
			protected ProfileData doInBackground(Void... params) {
				ProfileData profile;
				if (savedUid.equals("")) {
					// synchronize score
					profile = syncScore(uid, getScore(ProfileActivity.this));
				} else {
					// get score only!
					profile = syncScore(uid, 0);
				}
				return profile;
			}

			@Override
			protected void onPostExecute(ProfileData profile) {
				super.onPostExecute(profile);
				progressDialog.dismiss();
				// A null profile covers every failure in syncScore; the dialog's OK button
				// finishes the activity.
				if (profile == null) {
					// network error
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ProfileActivity.this).setTitle("Network error")
							.setMessage("Please try again...");
					builder.setIcon(R.drawable.icon);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									ProfileActivity.this.finish();
								}
							});
					builder.show();
					return;
				}

				// With no stored uid, a local score of 120 and a server score of 90 leaves 120 in
				// place, while a server score of 150 replaces it.
				if (!getUid(ProfileActivity.this).equals("")
						|| getScore(ProfileActivity.this) < profile.score) {
					// with a known uid the server's score is taken,
					// otherwise only a higher one is restored
					saveScore(ProfileActivity.this, profile.score);
				}
				// Must come after the check above, or getUid would no longer be empty and the
				// server's score would always overwrite the local one.
				saveUid(ProfileActivity.this, uid);

				// show profile
				final Button button = (Button) ProfileActivity.this
						.findViewById(R.id.saveAndSubmitButton);
				nickField = (EditText) ProfileActivity.this
						.findViewById(R.id.nick);
				websiteField = (EditText) ProfileActivity.this
						.findViewById(R.id.website);
				commentField = (EditText) ProfileActivity.this
						.findViewById(R.id.comment);
				nickField.setText(profile.nick);
				commentField.setText(profile.comment);
				websiteField.setText(profile.website);
				// Attached only after the three fields are assigned, so saveAndSubmit, reached
				// only from here, never sees them null.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == button) {
							saveAndSubmit();
						}
					}
				});
			}
		}.execute();
	}

	/**
	 * Mode 0 is MODE_PRIVATE; commit writes synchronously, so a getUid right after sees the new
	 * value.
	 */
	public static void saveUid(Context context, String uid) {
		SharedPreferences prefs = context.getSharedPreferences("profile", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("uid", uid);
		editor.commit();
	}

	/**
	 * Returns "" when nothing is stored, and callers test for "" rather than null.
	 */
	public static String getUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("profile", 0);
		return prefs.getString("uid", "");
	}

	public static void saveScore(Context context, int score) {
		SharedPreferences prefs = context.getSharedPreferences("profile", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("score", score);
		editor.commit();
	}

	/**
	 * Defaults to 0 when no score has been saved.
	 */
	public static int getScore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("profile", 0);
		return prefs.getInt("score", 0);
	}

	/**
	 * Stores the text locally before sending it, then posts it on a plain thread because Android
	 * forbids network calls on the main thread; the activity finishes without waiting for the
	 * upload.
	 */
	private void saveAndSubmit() {
		SharedPreferences prefs = this
				.getSharedPreferences("profile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("nick", nickField.getText().toString());
		editor.putString("comment", commentField.getText().toString());
		editor.putString("website", websiteField.getText().toString());
		editor.commit();

		new Thread() {
			public void run() {
				submitProfile(nickField.getText().toString(), commentField
						.getText().toString(), websiteField.getText()
						.toString(), getUid(ProfileActivity.this));
			}
		}.start();

		finish();
	}

	/**
	 * Sends a serialized map with action "synchronizeProgress", the uid and the score, and reads
	 * back a serialized map; any failure yields null.
	 */
	public static ProfileData syncScore(String uid, int score) {
		HttpURLConnection connection = null;
		OutputStream os = null;
		ObjectOutputStream objectOut = null;
		InputStream is = null;
		ObjectInputStream objectIn = null;
		try {
			// The server address comes from the "coloris3.server" system property, with a built-in
			// default when it is unset.
			URL url = new URL(System.getProperty("coloris3.server", "https://scores.example/coloris3/SS"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			os = connection.getOutputStream();
			objectOut = new ObjectOutputStream(os);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("action", "synchronizeProgress");
			data.put("uid", uid);
			// The int is boxed to Integer before going into the map.
			data.put("score", score);
			objectOut.writeObject(data);
			objectOut.flush();
			int responseCode = connection.getResponseCode();
			// A non-200 status returns null, which onPostExecute reports as a network error.
			if (responseCode != 200) {
				Log.e("", "code " + responseCode + " msg "
						+ connection.getResponseMessage());
				return null;
			}
			Log.d("PROFILE", "response code " + responseCode + " "
					+ connection.getResponseMessage() + " " + score);
			is = connection.getInputStream();
			// Any class descriptor other than HashMap, Integer or Number raises
			// InvalidClassException, which the catch below turns into null.
			objectIn = new ObjectInputStream(is) {
				// the answer is a HashMap of Strings and Integers; other classes are refused
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(HashMap.class.getName())
							&& !name.equals(Integer.class.getName())
							&& !name.equals(Number.class.getName())) {
						throw new InvalidClassException(name, "not allowed");
					}
					return super.resolveClass(desc);
				}
			};
			@SuppressWarnings("unchecked")
			Map<String, Object> result;
			try {
				result = (HashMap<String, Object>) objectIn.readObject();
			} catch (Exception e) {
				// an unreadable answer is not logged
				return null;
			}
			ProfileData profile = new ProfileData();
			// A missing "score" key makes this unboxing throw, which the outer catch logs before
			// the method returns null.
			profile.score = (Integer) result.get("score");
			profile.nick = (String) result.get("nick");
			profile.comment = (String) result.get("comment");
			profile.website = (String) result.get("website");
			return profile;
		} catch (Exception e) {
			Log.e("LL", "", e);
		} finally {
			// Closing errors are swallowed so one failing close does not stop the others.
			if (connection != null) {
				connection.disconnect();
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached only after the outer catch has logged an exception.
		return null;
	}

	/**
	 * Sends the profile text with action "profile" and the uid; the reply status is only logged
	 * and nothing is returned.
	 */
	public static void submitProfile(String nick, String comment,
			String website, String uid) {
		HttpURLConnection connection = null;
		OutputStream os = null;
		ObjectOutputStream objectOut = null;
		try {
			URL url = new URL(System.getProperty("coloris3.server", "https://scores.example/coloris3/SS"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			os = connection.getOutputStream();
			objectOut = new ObjectOutputStream(os);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("action", "profile");
			data.put("nick", nick);
			data.put("comment", comment);
			data.put("website", website);
			data.put("uid", uid);
			objectOut.writeObject(data);
			objectOut.flush();
			// getResponseCode makes the connection send the request and wait for the reply.
			Log.d("PROFILE", "response code " + connection.getResponseCode()
					+ " " + connection.getResponseMessage());
		} catch (IOException e) {
			Log.e("LL", "", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
