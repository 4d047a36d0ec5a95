package app.linkage;

import java.util.Comparator;

class FloatComparator implements Comparator
{

    private FloatComparator(Ordering ordering)
    {
        owner = ordering;
    }

    FloatComparator(Ordering ordering, Sorter sorter)
    {
        this(ordering);
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        Evaluator evaluator = Client.getEvaluator();
        return Float.compare(evaluator.getValue((Element)obj), evaluator.getValue((Element)obj1));
    }

    final Ordering owner;
}
