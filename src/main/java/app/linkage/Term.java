package app.linkage;

public abstract class Term
{

    public static Term ofText(String s)
    {
        return new TextValue(s);
    }

    public static Term ofIntNode(int i)
    {
        IntValue intvalue = new IntValue();
        intvalue.value = i;
        return intvalue;
    }

    public static Term ofRefNode(Target t)
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = null;
        ((RefValue) (refvalue)).all = false;
        return refvalue;
    }

    public static Term ofRefStrings(Target t, String as[])
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = as;
        ((RefValue) (refvalue)).all = true;
        return refvalue;
    }

    public static Term ofRefName(Target t, String name)
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        ((NamedRefValue) (namedrefvalue)).name = name;
        ((NamedRefValue) (namedrefvalue)).names = null;
        ((NamedRefValue) (namedrefvalue)).all = false;
        return namedrefvalue;
    }

    public static Term ofRefNameStrings(Target t, String name, String as[])
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        ((NamedRefValue) (namedrefvalue)).name = name;
        ((NamedRefValue) (namedrefvalue)).names = as;
        ((NamedRefValue) (namedrefvalue)).all = false;
        return namedrefvalue;
    }

    public static Term ofStringNode(String s)
    {
        return new StringNode(s);
    }

    static Term ofContext(Context ctx)
    {
        return new ContextValue(ctx);
    }

    public Term()
    {
    }

    public static Term ofInt(int i)
    {
        return new IntConstant(i);
    }

    int evaluate(Frame o, Target t)
    {
        return 0;
    }

    public static Term ofRefIndex(Target t, int i) throws LookupException
    {
        return new RefIndexValue(t.resolve(), i);
    }

    public static Term ofRefInts(Target t, int ai[])
    {
        return new RefIntsValue(t, ai);
    }

    abstract int evaluateWith(Target t, String name, Scope s, Env env)
        throws EvalException;

    abstract int evaluateWithArgs(Target t, String name, Scope s, Target at[], Env env)
        throws EvalException;

    void validateName(String s)
        throws EvalException
    {
    }

    public static Term ofFloat(float f)
    {
        return new FloatValue(f);
    }

    public static Term ofRefAll(Target t)
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = null;
        ((RefValue) (refvalue)).all = true;
        return refvalue;
    }

    public static Term ofRefAllStrings(Target t, String as[])
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = as;
        ((RefValue) (refvalue)).all = false;
        return refvalue;
    }

    public static Term ofDouble(double d)
    {
        return new DoubleValue(d);
    }

    public static Term ofRefNameAllStrings(Target t, String name, String as[])
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        ((NamedRefValue) (namedrefvalue)).name = name;
        ((NamedRefValue) (namedrefvalue)).names = as;
        ((NamedRefValue) (namedrefvalue)).all = true;
        return namedrefvalue;
    }

    public static Term ofRefNameAll(Target t, String name)
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        ((NamedRefValue) (namedrefvalue)).name = name;
        ((NamedRefValue) (namedrefvalue)).names = null;
        ((NamedRefValue) (namedrefvalue)).all = true;
        return namedrefvalue;
    }

    public static Term ofBoolean(boolean b)
    {
        return new IntConstant(b ? 1 : 0);
    }

    public static Term ofLong(long l)
    {
        return new LongValue(l);
    }
}
