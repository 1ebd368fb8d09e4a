package biz.valdelix.coloris3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import biz.valdelix.coloris3.board.Board;

/**
 * Launcher activity: the board over the background, the score and a button that opens the
 * profile. BoardView reports score changes and the end of a game back here.
 */
public class Game extends Activity {
	private BoardView boardView;
	private TextView scoreText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		boardView = (BoardView) findViewById(R.id.board);
		scoreText = (TextView) findViewById(R.id.score);
		// BoardView reports score changes and the end of a game through this field, so it must be
		// set before the board can report anything.
		boardView.game = this;
		updateScoreText();
		findViewById(R.id.profileButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Game.this, ProfileActivity.class);
				intent.putExtra("uid", App.instance.getHashedDeviceId());
				startActivity(intent);
			}
		});
	}

	public void updateScoreText() {
		scoreText.setText("Score: " + boardView.model.level);
	}

	/**
	 * Keeps a new best score, sends it to the server when the profile has a uid, and offers a
	 * new game.
	 */
	public void onGameOver() {
		final int score = boardView.model.level;
		// Only a score above the stored best is saved and sent. An equal or lower score just shows
		// the dialog.
		if (score > ProfileActivity.getScore(this)) {
			ProfileActivity.saveScore(this, score);
			final String uid = ProfileActivity.getUid(this);
			// An empty uid skips the upload and keeps the best only on the device.
			if (!uid.equals("")) {
				// syncScore makes a network call, so it runs off the main thread. Its answer is
				// not used here.
				new Thread() {
					public void run() {
						ProfileActivity.syncScore(uid, score);
					}
				}.start();
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Game over")
				.setMessage("Score: " + score);
		// With no way to dismiss the dialog, New game is the only way on, and it always replaces
		// the board.
		builder.setCancelable(false);
		builder.setPositiveButton("New game", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boardView.model = new Board();
				updateScoreText();
				boardView.invalidate();
			}
		});
		builder.show();
	}
}
