package app.linkage;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ConstPool;
import javassist.compiler.Javac;
import javassist.compiler.ast.ASTree;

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

    public static Term ofRefNode(CtClass t)
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = null;
        ((RefValue) (refvalue)).all = false;
        return refvalue;
    }

    public static Term ofRefStrings(CtClass t, String as[])
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = as;
        ((RefValue) (refvalue)).all = false;
        return refvalue;
    }

    public static Term ofRefName(CtClass t, String name)
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        ((NamedRefValue) (namedrefvalue)).name = name;
        ((NamedRefValue) (namedrefvalue)).names = null;
        ((NamedRefValue) (namedrefvalue)).all = false;
        return namedrefvalue;
    }

    public static Term ofRefNameStrings(CtClass t, String name, String as[])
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

    static Term ofContext(ASTree ctx)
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

    int evaluate(ConstPool o, CtClass t)
    {
        return 0;
    }

    public static Term ofRefIndex(CtClass t, int i) throws NotFoundException
    {
        return new RefIndexValue(t.getComponentType(), i);
    }

    public static Term ofRefInts(CtClass t, int ai[])
    {
        return new RefIntsValue(t, ai);
    }

    abstract int evaluateWith(CtClass t, String name, Bytecode s, Javac env)
        throws CannotCompileException;

    abstract int evaluateWithArgs(CtClass t, String name, Bytecode s, CtClass at[], Javac env)
        throws CannotCompileException;

    void validateName(String s)
        throws CannotCompileException
    {
    }

    public static Term ofFloat(float f)
    {
        return new FloatValue(f);
    }

    public static Term ofRefAll(CtClass t)
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = null;
        ((RefValue) (refvalue)).all = true;
        return refvalue;
    }

    public static Term ofRefAllStrings(CtClass t, String as[])
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        ((RefValue) (refvalue)).names = as;
        ((RefValue) (refvalue)).all = true;
        return refvalue;
    }

    public static Term ofDouble(double d)
    {
        return new DoubleValue(d);
    }

    public static Term ofRefNameAllStrings(CtClass t, String name, String as[])
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        ((NamedRefValue) (namedrefvalue)).name = name;
        ((NamedRefValue) (namedrefvalue)).names = as;
        ((NamedRefValue) (namedrefvalue)).all = true;
        return namedrefvalue;
    }

    public static Term ofRefNameAll(CtClass t, String name)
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
