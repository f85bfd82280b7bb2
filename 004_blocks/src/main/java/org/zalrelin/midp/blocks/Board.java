package org.zalrelin.midp.blocks;

import java.util.Random;

/**
 * Represents the game board.
 * 
 */
class Board {
    /**
     * The number of columns in the game board
     */
    public static final int WIDTH = 12;
    /**
     * The number of rows in the game board.
     */
    public static final int HEIGHT = 19;
    /**
     * Specifies the width and height of all shapes.
     */
    public static final int PIECE_SIZE = 4;
    private static final byte[][] SHAPES = {
        // (row, column) pairs: T, S, Z, L, J, corner, square, block, bar
        {0, 0, 0, 1, 0, 2, 1, 1},
        {0, 1, 0, 2, 1, 0, 1, 1},
        {0, 0, 0, 1, 1, 1, 1, 2},
        {0, 1, 1, 1, 2, 1, 2, 2},
        {0, 1, 1, 1, 2, 1, 2, 0},
        {0, 0, 1, 0, 1, 1},
        {0, 0, 0, 1, 1, 0, 1, 1},
        {0, 0},
        {1, 0, 1, 1, 1, 2, 1, 3},
    }; // SHAPES
    private int[][] cells;
    private boolean[][] currentPiece;
    private boolean[][] nextPiece;
    private int currentPieceIndex;
    private int nextPieceIndex;
    private int score;
    private int linesCleared;
    private int pieceX;
    private int pieceY;
    
    private int landingRow = HEIGHT;
    private Random random = new Random();
    public Board() {
        cells = new int[HEIGHT][WIDTH];
        spawnPiece();
        spawnPiece();
    }
    /**
     * Returns an integer array which depicts the piece in the board.
     * 
     * @return the filled cells of the board
     */
    public int[][] getCells() {
        return cells;
    }
    /**
     * Returns the topmost row which may contain filled cells
     */
    public int getLandingRow() {
      return landingRow;
    }
    /**
     * @return the shape of the piece
     */
    public boolean[][] getCurrentPiece() {
      return currentPiece;
    }
    public int getPieceX() {
      return pieceX;
    }
    public int getPieceY() {
      return pieceY;
    }
    public int getCurrentPieceIndex() {
      return currentPieceIndex;
    }
    public boolean[][] getNextPiece() {
      return nextPiece;
    }
    public int getNextPieceIndex() {
      return nextPieceIndex;
    }
    /**
     * Moves the current piece towards the left
     * @return {@code false} if the move wasn't executed cause it's blocked
     */
    public boolean moveLeft() {
        if (fits(currentPiece, -1, 0)) {
            pieceX--;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Moves the current piece towards the right
     * @return {@code false} if the move wasn't executed cause it's blocked
     */
    public boolean moveRight() {
        if (fits(currentPiece, 1, 0)) {
            pieceX++;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Moves the current piece downwards
     * @return {@code true} if the piece fits in the game board
     */
    public synchronized boolean moveDown() {
        if (fits(currentPiece, 0, 1)) {
            pieceY++;
            return true;
        } else {
            landPiece();
            return false;
        }
    }
    /**
     * Rotate the piece in or against the clockwise direction
     * @param clockwise - Defines the rotation direction
     */
    public void rotate(boolean clockwise) {
        // these pieces are not rotated
        if (currentPieceIndex == 6) {
          System.gc();
          return;
        }
        if (currentPieceIndex == 7) {
          System.gc();
          return;
        }
        boolean[][] result = new boolean[PIECE_SIZE][PIECE_SIZE];
        if (currentPieceIndex <= 5) {
          // rotate within the upper left 3x3 area
          if (clockwise) {
            for (int y=0; y<PIECE_SIZE - 1; y++)
              for (int x=0; x<PIECE_SIZE - 1; x++)
                result[x][PIECE_SIZE-2-y] = currentPiece[y][x];
          } else {
            for (int y=0; y<PIECE_SIZE - 1; y++)
              for (int x=0; x<PIECE_SIZE - 1; x++)
                result[y][x] = currentPiece[x][PIECE_SIZE-2-y];
          }
        } else if (currentPieceIndex == 8) {
          // rotate within the whole 4x4 area
          if (clockwise) {
            for (int y=0; y<PIECE_SIZE; y++)
                for (int x=0; x<PIECE_SIZE; x++)
                    result[x][PIECE_SIZE-1-y] = currentPiece[y][x];
          } else {
            for (int y=0; y<PIECE_SIZE; y++)
                for (int x=0; x<PIECE_SIZE; x++)
                    result[y][x] = currentPiece[x][PIECE_SIZE-1-y];
          }
        }
        
        // store new matrix only if the rotation is possible
        if (fits(result, 0, 0)) {
          currentPiece = result;
        }
        
        System.gc();
    }
    
    /**
     * @return the score
     */
    public int getScore() {
        return score;
    }
    
    public int getLinesCleared() {
      return linesCleared;
    }
    private synchronized void spawnPiece() {
        currentPiece = nextPiece;
        currentPieceIndex = nextPieceIndex;
        nextPiece = new boolean[PIECE_SIZE][PIECE_SIZE];
        System.gc();
        nextPieceIndex = Math.abs(random.nextInt()) % SHAPES.length;
        loadShape(SHAPES[nextPieceIndex]);
        pieceX = 4;
        pieceY = 0;
    }
    
    private void loadShape(byte[] shape) {
        for (int i=0; i<shape.length;) {
            nextPiece[shape[i]][shape[i+1]] = true;
            i += 2;
        }
    }
    
    private void landPiece() {
        boolean[] rowsToRemove = new boolean[PIECE_SIZE];
        int rowsToCheck;
        int removedRowsCount = 0;
        // copy the piece into the board
        for (int i=0; i<PIECE_SIZE; i++) {
            for (int x=0; x<PIECE_SIZE; x++) {
                if (currentPiece[i][x]) {
                    cells[pieceY + i][pieceX + x] = currentPieceIndex + 1;
                }
            }
        }
        
        landingRow = Math.min(landingRow, pieceY);
        rowsToCheck = Math.min(HEIGHT - pieceY, PIECE_SIZE);
        for (int i=0; i<rowsToCheck; i++) {
            // a row is removed if all of its cells are filled
            rowsToRemove[i] = true;
            for (int x=0; x<WIDTH; x++) {
                if (cells[pieceY + i][x] == 0) {
                    rowsToRemove[i] = false;
                    break;
                }
            }
            if (rowsToRemove[i]) {
                removedRowsCount++;
            }
        } // for
        switch(removedRowsCount) {
        case 1: score+=2; break;
        case 2: score+=5; break;
        case 3: score+=8; break;
        case 4: score+=20; break;
        } // switch score
        
        linesCleared += removedRowsCount;
        removeRows(removedRowsCount, rowsToRemove);
        
        if (landingRow < PIECE_SIZE) {
            throw new GameOverException();
        } // if
        
        spawnPiece();
    }
    private void removeRows(int rowsRemoved, boolean[] deleted) {
        // all four rows of the piece are removed at once
        if (rowsRemoved == PIECE_SIZE) {
            System.arraycopy(cells, landingRow, cells, landingRow+PIECE_SIZE,
                    pieceY-landingRow);
            for (int y=landingRow; y<landingRow+PIECE_SIZE; y++) {
                cells[y] = new int[WIDTH];
            } // for y
            landingRow += PIECE_SIZE;
            System.gc();
            return;
        } // optimized removeRows()
    
        if (rowsRemoved <= 0) {
            System.gc();
            return;
        }
        for (int i=0; i<PIECE_SIZE; i++) {
            if (deleted[i]) {
                int shift = pieceY+i-landingRow;
                
                if (shift > 0) {
                    System.arraycopy(cells, landingRow, cells, landingRow+1,
                        shift);
                } // if
                // Erase Row
                cells[landingRow] = new int[WIDTH];
                landingRow++;
            } // if
        } // for i
        System.gc();
    }
    
    private boolean fits(boolean[][] piece, int xOffset, int yOffset) {
        boolean collision;
        for (int x=0; x<PIECE_SIZE; x++) {
            for (int y=0; y<PIECE_SIZE; y++) {
                if (piece[y][x]) {
                    
                    int xDest = pieceX + xOffset + x;
                    int yDest = pieceY + yOffset + y;
                    if ((xDest < 0) || (xDest >= WIDTH) ||
                        (yDest < 0) || (yDest >= HEIGHT)) {
                        collision = true;
                    } else {
                        collision = cells[yDest][xDest] != 0;
                    }
    
                    if (collision) {
                        return false;
                    } // if
                } // if
            } // for y
        } // for x
    
        return true;
    } // fits()
}
