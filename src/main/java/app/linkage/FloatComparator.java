/*
 * Sorts entities nearest first: each comparison fetches the client's player, measures the player's
 * distance to both entities, and compares the two float distances with Float.compare.
 */
package app.linkage;

import java.util.Comparator;

class FloatComparator implements Comparator
{

    private FloatComparator(Ordering ordering)
    {
        owner = ordering;
    }

    FloatComparator(Ordering ordering, Marker2 sorter)
    {
        this(ordering);
    }

    @Override
    public int compare(Object first, Object second)
    {
        Entity player = Client.getPlayer();
        return Float.compare(player.getDistanceTo((Entity)first), player.getDistanceTo((Entity)second));
    }

    final Ordering owner;
}
