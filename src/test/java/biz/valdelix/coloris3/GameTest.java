/*
 * Robolectric tests drive the Game activity through real touch events on its BoardView and check
 * the Board model, the score text and the game-over dialog. Helpers put a lying piece into one of
 * the three dice panels and drag it onto the board. The last test points the app at a local
 * ScoreServer through the coloris3.server system property, then waits for the background score
 * sync that Game starts.
 */
package biz.valdelix.coloris3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;

import biz.valdelix.coloris3.board.Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own activity and a
	 * fresh Board.
	 */
	private final Game game = Robolectric.buildActivity(Game.class).setup().get();
	private final BoardView view = (BoardView) game.findViewById(R.id.board);
	/**
	 * This holds the model at start-up; starting a new game gives the view another Board, which
	 * the game-over test checks with assertNotSame.
	 */
	private final Board model = view.model;

	private String scoreText() {
		return ((TextView) game.findViewById(R.id.score)).getText().toString();
	}

	/**
	 * Only the middle row of the 3x3 faces holds colours, left to right, with zeros around it; the
	 * tests call this a lying piece.
	 */
	private void setPiece(int panel, int left, int middle, int right) {
		model.dice[panel].faces = new byte[][] {{0, 0, 0}, {(byte) left, (byte) middle, (byte) right}, {0, 0, 0}};
	}

	/** Drags a lying piece from its panel so that its three faces drop on row 0, columns 0 to 2. */
	private void dragToTopLeft(int panel) {
		App app = App.instance;
		// The press lands on the panel one piece size in from its offset, and one piece size below
		// the board's bottom edge.
		float downX = app.panelOffsets[panel] + app.pieceSize;
		float downY = app.boardSize + app.pieceSize;
		// One and a half cells from the board's left edge is the middle of column 1, so a
		// three-wide piece covers columns 0 to 2.
		float upX = app.boardLeft + app.cellSize * 3 / 2;
		// Because boardSize is 8 cells (asserted in the first test), upY works out to exactly
		// pieceSize.
		float upY = downY - 8 * app.cellSize;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, downY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, upX, upY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, upX, upY, 0));
	}

	@Test
	public void startShowsBoardPiecesAndScore() {
		App app = App.instance;
		assertSame(game, view.game);
		assertEquals(app.cellSize * 8, app.boardSize);
		assertTrue(app.cellSize > 0 && app.pieceSize > 0);
		assertNotNull(app.background);
		assertEquals(3, model.dice.length);
		assertEquals("Score: 0", scoreText());
		// Nothing is asserted on the bitmap; the test fails only if drawing the whole window
		// throws.
		Bitmap screen = Bitmap.createBitmap(app.minSide, app.maxSide, Bitmap.Config.ARGB_8888);
		game.getWindow().getDecorView().draw(new Canvas(screen));
	}

	@Test
	public void pieceDraggedOntoEmptyCellsIsPlacedAndRerolled() {
		setPiece(1, 1, 2, 3);
		dragToTopLeft(1);
		assertEquals(1, model.cells[0][0]);
		assertEquals(2, model.cells[0][1]);
		assertEquals(3, model.cells[0][2]);
		// a new roll stands upright
		assertEquals(0, model.dice[1].faces[1][0]);
		assertTrue(model.dice[1].faces[0][1] != 0);
	}

	@Test
	public void dropOntoATakenCellRotatesThePiece() {
		// Column 1 of row 0 is taken, so the piece can't land. It stays in its panel and turns:
		// 1,2,3 across becomes 3,2,1 down the middle column.
		model.cells[0][1] = 5;
		setPiece(0, 1, 2, 3);
		dragToTopLeft(0);
		assertEquals(0, model.cells[0][0]);
		assertEquals(0, model.cells[0][2]);
		assertEquals(3, model.dice[0].faces[0][1]);
		assertEquals(2, model.dice[0].faces[1][1]);
		assertEquals(1, model.dice[0].faces[2][1]);
	}

	@Test
	public void threeOfAColourClearAndRaiseTheScore() {
		// Dropping 1,2,4 puts a 4 in column 2 next to these two, making three 4s in a row. They
		// clear, the 1 in column 0 stays, and the level goes from 0 to 3.
		model.cells[0][3] = 4;
		model.cells[0][4] = 4;
		setPiece(2, 1, 2, 4);
		dragToTopLeft(2);
		assertEquals(1, model.cells[0][0]);
		assertEquals(0, model.cells[0][2]);
		assertEquals(0, model.cells[0][4]);
		assertEquals(3, model.level);
		assertEquals("Score: 3", scoreText());
	}

	@Test
	public void settledBoardEndsTheGameAndKeepsTheBest() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back.
		ScoreServer server = new ScoreServer(0);
		try {
			System.setProperty("coloris3.server", "http://127.0.0.1:" + server.getPort() + "/coloris3/SS");
			// A non-empty uid makes onGameOver start the background sync.
			ProfileActivity.saveUid(game, "player");
			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 8; i++) {
					// Colours run 1 to 6. Neighbours in a row differ by 1 and neighbours in a
					// column differ by 2 (mod 6), so no line of three matches and no cell is
					// empty.
					model.cells[j][i] = (byte) ((i + 2 * j) % 6 + 1);
				}
			}
			// Row 0 starts 1,2,3, so the piece restores it exactly: nothing clears, and the board
			// is full again.
			model.cells[0][0] = model.cells[0][1] = model.cells[0][2] = 0;
			// A score of 7 beats the stored best, so onGameOver saves it and syncs it.
			model.level = 7;
			setPiece(0, 1, 2, 3);
			dragToTopLeft(0);
			assertEquals(7, ProfileActivity.getScore(RuntimeEnvironment.getApplication()));
			// Sending 0 never lowers the stored score, since ScoreServer keeps the maximum. The
			// loop waits for the background thread's sync to arrive.
			ProfileActivityTest.await(() -> ProfileActivity.syncScore("player", 0).score == 7);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the main-looper work that the New game click posted.
			ProfileActivityTest.idle();
			assertNotSame(model, view.model);
			assertEquals("Score: 0", scoreText());
		} finally {
			server.stop();
			// Clearing the property sends later tests back to the app's default server.
			System.clearProperty("coloris3.server");
		}
	}
}
