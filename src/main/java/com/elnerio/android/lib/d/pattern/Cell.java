/*
 * Holds the row and column of one pattern point, fixed once made; of() builds a new object on
 * every call, and equals is not overridden, so two cells with the same position are different
 * objects.
 */
package com.elnerio.android.lib.d.pattern;

/**
 * One of the 3x3 points of the pattern.
 */
public final class Cell {

    final int row;
    final int column;

    private Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public static Cell of(int row, int column) {
        return new Cell(row, column);
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
