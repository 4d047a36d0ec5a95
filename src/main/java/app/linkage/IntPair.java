/*
 * Holds a mutable pair of ints, column and row, as public fields set by the constructor.
 */
package app.linkage;

public class IntPair {
    public int column;
    public int row;

    public IntPair(int column, int row) {
        this.column = column;
        this.row = row;
    }


}
