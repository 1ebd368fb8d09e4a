/*
 * Holds an 8x8 grid of byte values indexed [row][column] with 0 as empty, plus three dice drawing
 * from one random source. findMatches collects horizontal and vertical runs of three or more equal
 * values through a cell, clearCells sets given cells back to 0, and isSettled scans empty cells
 * with findMatches.
 */
package biz.valdelix.coloris3.board;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class Board implements Serializable {

  public byte[][] cells = new byte[8][8];

  public Dice dieOne;
  public Dice dieTwo;
  public Dice dieThree;
  /**
   * Holds the same three objects as dieOne, dieTwo and dieThree, so a change through either is
   * seen by both.
   */
  public Dice[] dice;

  /**
   * Shared by all three dice, which reach it as inner-class instances of this board.
   */
  private Random random = new Random();

  public boolean settled;
  public int level;

  public Board() {
    dieOne = new Dice();
    dieTwo = new Dice();
    dieThree = new Dice();
    dice = new Dice[3];
    dice[0] = dieOne;
    dice[1] = dieTwo;
    dice[2] = dieThree;
  }

  public class Dice implements Serializable {
    public byte[][] faces = new byte[3][3];

    public Dice() {
      roll();
    }

    /**
     * Clears the 3x3 grid, then fills the middle column top to bottom with values 1 to 6.
     */
    public void roll() {
      for (int i = 0; i < 3; i++) {
	for (int j = 0; j < 3; j++) {
	  faces[i][j] = 0;
	}
      }
      faces[0][1] = (byte)(1 + random.nextInt(6));
      faces[1][1] = (byte)(1 + random.nextInt(6));
      faces[2][1] = (byte)(1 + random.nextInt(6));
    }

    /**
     * Cycles the four edge cells: top takes right, right takes bottom, bottom takes left, left
     * takes top; the center stays put. After a roll with top 2 and bottom 5, one call gives left
     * 2, right 5, top and bottom 0.
     */
    public void rotate() {
      byte one = faces[0][1];
      byte two = faces[1][2];
      byte three = faces[2][1];
      byte four = faces[1][0];
      faces[0][1] = two;
      faces[1][2] = three;
      faces[2][1] = four;
      faces[1][0] = one;
    }
  }

  /**
   * Runs include the start cell: with equal values at columns 2 to 4 and a call at column 3, the
   * left loop adds 3 and 2, the right loop adds 4, so the run of 3 is kept.
   */
  public Collection<Cell> findMatches(int x, int y) {

    Set<Cell> horizontal = new HashSet<Cell>();
    Set<Cell> vertical = new HashSet<Cell>();
    int i, j;
    byte value = cells[y][x];
    for (i = x; i >= 0 && cells[y][i] == value; i--) {
      horizontal.add(new Cell(i, y));
    }
    for (i = x + 1; i < 8 && cells[y][i] == value; i++) {
      horizontal.add(new Cell(i, y));
    }

    for (j = y; j >= 0 && cells[j][x] == value; j--) {
      vertical.add(new Cell(x, j));
    }
    for (j = y + 1; j < 8 && cells[j][x] == value; j++) {
      vertical.add(new Cell(x, j));
    }

    Set<Cell> result = new HashSet<Cell>();
    if (horizontal.size() >= 3) {
      result.addAll(horizontal);
    }
    // Both runs may be kept; the set holds the shared start cell only once.
    if (vertical.size() >= 3) { 
      result.addAll(vertical);
    }
    return result;
  }

  public void clearCells(Collection<Cell> cells) {
    for (Cell cell : cells) {
      this.cells[cell.row][cell.column] = 0;
    }
  }

  public class Cell {
    public int column;
    public int row;

    public Cell(int column, int row) {
      this.column = column;
      this.row = row;
    }

    @Override
    public boolean equals(Object anotherObject) {
      Cell cell = (Cell) anotherObject;
      return column == cell.column && row == cell.row;
    }

    /**
     * Unique for columns and rows 0 to 7: Cell(3, 2) gives 2 * 8 + 3 = 19.
     */
    @Override
    public int hashCode() {
      return row * 8 + column;
    }
  }

  /**
   * Returns false as soon as an empty cell lies in a horizontal or vertical run of at least three
   * empty cells; only a full scan without one sets settled.
   */
  public boolean isSettled() {
    for (int j=0; j<8; j++) {
      for (int i=0; i<8; i++) {
        if (cells[j][i] == 0) {
          Collection<?> s = findMatches(i,j);
          if (s.size() >= 3) {
            // the settled flag is left unchanged here
            return false;
          }
        }
      }
    }
    this.settled = true;
    return true;
  }
}
