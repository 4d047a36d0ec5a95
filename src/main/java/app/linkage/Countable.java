/*
 * Interface with a single method that reports an integer count.
 */
package app.linkage;

public interface Countable {

    int count();
}
