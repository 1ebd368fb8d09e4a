/*
 * Draws an 8 by 8 board with three 3 by 3 dice below it and lets the player drag a die onto the
 * board. A touch below the board picks a die and starts a drag, and moves update the drag point.
 * On release, placePiece either stamps the die into the board, rerolls it and clears matches, or
 * rotates it. All drawing and hit-testing use App.instance geometry.
 */
package biz.valdelix.coloris3;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import biz.valdelix.coloris3.board.Board;
import biz.valdelix.coloris3.board.Board.Cell;

import java.util.Collection;
import java.util.HashSet;

public class BoardView extends View {
	public Game game;
	public Board model;

	public BoardView(Context context) {
		super(context);
		ensureModel();
	}

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ensureModel();
	}

	public BoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ensureModel();
	}
	
	private void ensureModel() {
		if (model == null) {
			model = new Board();
		}
	}
	
	/**
	 * 0 while idle, 1 while a die is being dragged.
	 */
	private int touchState;
	private int selectedIndex;
	private float downX;
	private float downY;
	private float dragX;
	private float dragY;
	/**
	 * Fixed at touch-down so the dragged die keeps the same lift relative to the finger.
	 */
	private float pieceOffsetY;
	
	
	private void placePiece(float x0, float y0) {
		float x = x0 - App.instance.boardLeft;
		int fit = 0;
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				float cx = (i - 1.0f) * App.instance.cellSize + x;
				// This is the vertical position drawDragging uses, plus half a cell, so each face
				// is mapped by its centre. With cellSize 53 and boardLeft 28, a release at x 150
				// puts die columns 0, 1 and 2 on board columns 1, 2 and 3.
				float cy = y0 - pieceOffsetY + j * App.instance.cellSize + App.instance.boardSize + App.instance.cellSize / 2;

				int ci = (int)Math.floor(cx / App.instance.cellSize);
				int cj = (int)Math.floor(cy / App.instance.cellSize);
				if (ci >= 0 && ci < 8 && cj >= 0 && cj < 8 && model.cells[cj][ci] == 0) {
					if (model.dice[selectedIndex].faces[j][i] != 0) {
						fit++;
					}
				}
			}
		}
		// The die is placed only when exactly three faces lie over empty on-board cells; matchKeys
		// holds those three positions.
		if (fit == 3) {
			int[][] matchKeys = new int[3][2];
			int k = 0;
			for (int j = 0; j < 3; j++) {
				for (int i = 0; i < 3; i++) {
					float cx = (i - 1.0f) * App.instance.cellSize + x;
					float cy = y0 - pieceOffsetY + j * App.instance.cellSize + App.instance.boardSize + App.instance.cellSize / 2;
					int ci = (int)Math.floor(cx / App.instance.cellSize);
					int cj = (int)Math.floor(cy / App.instance.cellSize);

					if (ci >= 0 && ci < 8 && cj >= 0 && cj < 8 && model.dice[selectedIndex].faces[j][i] != 0) {
						model.cells[cj][ci] = model.dice[selectedIndex].faces[j][i];
						matchKeys[k][0] = ci;
						matchKeys[k][1] = cj;
						k++;
					}
				}
			}
			// The placed die gets new faces before matches are searched.
			model.dice[selectedIndex].roll();
			
			HashSet<Cell> allFound = new HashSet<Cell>();
			// The set merges cells found from different placed faces, so a cell matched twice is
			// cleared and scored once.
			for (k = 0; k < 3; k++) {
				Collection<Cell> found = model.findMatches(matchKeys[k][0], matchKeys[k][1]);
				allFound.addAll(found);
			}
			model.clearCells(allFound);
			if (allFound.size() > 0) {
				model.level += allFound.size();
				game.updateScoreText();
			} else {
				if (model.isSettled()) {
					model.settled = true;
					game.onGameOver();
				}
			}
		} else {
			// A drop that does not fit rotates the die instead of placing it.
			model.dice[selectedIndex].rotate();
		}
	}
	
	private void drawBoard(Canvas canvas) {
		if (App.instance != null) {
			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 8; i++) {
					byte cell = model.cells[j][i];
					canvas.drawBitmap(App.instance.cellBitmaps[cell], App.instance.boardLeft + i * App.instance.cellSize, j * App.instance.cellSize, null);
				}
			}
		}
	}
	
	private void drawPanels(Canvas canvas) {
		if (App.instance != null) {
			for (int k = 0; k < 3; k++) {
				// While dragging, the selected die is left out here because drawDragging draws it
				// at the finger.
				if (touchState != 1 || k != selectedIndex) {
					for (int j = 0; j < 3; j++) {
						for (int i = 0; i < 3; i++) {
							byte face = model.dice[k].faces[j][i];
							if (face != 0) {
								canvas.drawBitmap(App.instance.pieceBitmaps[face], App.instance.panelOffsets[k] + i * App.instance.pieceSize, App.instance.boardSize + j * App.instance.pieceSize, null);
							}
						}
					}
				}
			}
		}
	}
	
	private void drawDragging(Canvas canvas) {
		if (touchState == 1) {
			for (int j = 0; j < 3; j++) {
				for (int i = 0; i < 3; i++) {
					byte face = model.dice[selectedIndex].faces[j][i];
					if (face != 0) {
						// Subtracting one and a half cells centres the three-cell width on the
						// finger; full-size cell tiles are used here, not the smaller panel tiles.
						canvas.drawBitmap(App.instance.cellBitmaps[face], dragX + i * App.instance.cellSize - 3 * App.instance.cellSize / 2, dragY - pieceOffsetY + j * App.instance.cellSize + App.instance.boardSize, null);
					}
				}
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawBoard(canvas);
		drawPanels(canvas);
		drawDragging(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (touchState) {
			case 0:
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Only touches in the panel strip below the board start a drag, but every
						// ACTION_DOWN is consumed.
						if (y >= App.instance.boardSize) {
							touchState = 1;
							dragX = x;
							dragY = y;
							downX = x;
							downY = y;
							// Each third of the screen width selects one of dice 0 to 2; the clamp
							// sends a touch at the right edge to die 2.
							selectedIndex = Math.min((int)(x / (App.instance.minSide / 3)), 2);
							// At touch-down the die's top row is drawn at boardSize minus two
							// cells, or minus one cell when the top-middle face is empty, and it
							// then follows the finger's vertical movement.
							if (model.dice[selectedIndex].faces[0][1] == 0) {
								pieceOffsetY = y + App.instance.cellSize;
							} else {
								pieceOffsetY = y + App.instance.cellSize * 2;
							}
							invalidate();
						}
						return true;
				}
				break;
			case 1:
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						dragX = x;
						dragY = y;
						invalidate();
						return true;
					// A cancel ends the drag without placing or rotating the die.
					case MotionEvent.ACTION_CANCEL:
						touchState = 0;
						invalidate();
						return true;
					case MotionEvent.ACTION_UP:
						touchState = 0;
						placePiece(x, y);
						invalidate();
						return true;
				}
		}
		return super.onTouchEvent(event);
	}
}
