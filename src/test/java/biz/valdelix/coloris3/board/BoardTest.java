package biz.valdelix.coloris3.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

	@Test
	public void findMatchesJoinsRowAndColumnOfThreeOrMore() {
		Board board = new Board();
		board.cells[2][1] = 4;
		board.cells[2][2] = 4;
		board.cells[2][3] = 4;
		board.cells[3][2] = 4;
		board.cells[4][2] = 4;
		// A pair of 1s is one short of a match.
		board.cells[7][0] = 1;
		board.cells[7][1] = 1;
		// the crossing cell counts once
		assertEquals(5, board.findMatches(2, 2).size());
		// Column 2 holds 4s in rows 2 to 4, which gives three cells.
		assertEquals(3, board.findMatches(2, 4).size());
		assertTrue(board.findMatches(0, 7).isEmpty());
	}

	@Test
	public void settledOnlyWhenNoThreeEmptyCellsLineUp() {
		Board board = new Board();
		// An empty board has three empty cells in a line, so it is not settled.
		assertFalse(board.isSettled());
		for (int j = 0; j < 8; j++) {
			for (int i = 0; i < 8; i++) {
				// every third cell is left empty, so no three empty cells stand in a line
				board.cells[j][i] = (byte) ((i + j) % 3 == 0 ? 0 : (i + 2 * j) % 6 + 1);
			}
		}
		assertTrue(board.isSettled());
		assertTrue(board.settled);
	}
}
