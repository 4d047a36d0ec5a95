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
    public int compare(Object obj, Object obj1)
    {
        Entity evaluator = Client.getPlayer();
        return Float.compare(evaluator.getDistanceTo((Entity)obj), evaluator.getDistanceTo((Entity)obj1));
    }

    final Ordering owner;
}
