/*
 * Public static int fields named for state values 0 through 8; none are final, so assignment
 * changes them.
 */
package app.linkage;

public class StateCodes {

    public static int STATE_0 = 0;
    public static int STATE_1 = 1;
    public static int STATE_2 = 2;
    public static int STATE_3 = 3;
    public static int STATE_5 = 5;
    public static int STATE_4 = 4;
    public static int STATE_6 = 6;
    public static int STATE_7 = 7;
    public static int STATE_8 = 8;
}
