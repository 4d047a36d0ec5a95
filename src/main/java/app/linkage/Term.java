/*
 * Builds Term values through static factories, one subclass per kind: text, string, int, boolean,
 * long, float, double, parse context, and class references. Reference terms carry a target
 * CtClass, an optional name, an optional names array and an all flag. Each subclass implements
 * evaluateWith and evaluateWithArgs, which take a javassist Bytecode and Javac compiler and return
 * an int.
 */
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

    /**
     * The reference factories differ only in which of name, names and all they set; names stays
     * null when none are given.
     */
    public static Term ofRefNode(CtClass t)
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        refvalue.names = null;
        refvalue.all = false;
        return refvalue;
    }

    public static Term ofRefStrings(CtClass t, String names[])
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        refvalue.names = names;
        refvalue.all = false;
        return refvalue;
    }

    public static Term ofRefName(CtClass t, String name)
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        namedrefvalue.name = name;
        namedrefvalue.names = null;
        namedrefvalue.all = false;
        return namedrefvalue;
    }

    public static Term ofRefNameStrings(CtClass t, String name, String names[])
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        namedrefvalue.name = name;
        namedrefvalue.names = names;
        namedrefvalue.all = false;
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

    /**
     * The base version returns 0 whatever the constant pool and class are; subclasses can override
     * it.
     */
    int evaluate(ConstPool o, CtClass t)
    {
        return 0;
    }

    public static Term ofRefIndex(CtClass t, int size) throws NotFoundException
    {
        // Stores the component type of t, not t itself, so t is expected to be an array type.
        return new RefIndexValue(t.getComponentType(), size);
    }

    public static Term ofRefInts(CtClass t, int sizes[])
    {
        return new RefIntsValue(t, sizes);
    }

    abstract int evaluateWith(CtClass fieldType, String name, Bytecode code, Javac env)
        throws CannotCompileException;

    abstract int evaluateWithArgs(CtClass fieldType, String name, Bytecode code, CtClass params[], Javac env)
        throws CannotCompileException;

    /**
     * By default any name is accepted; an override can reject one by throwing
     * CannotCompileException.
     */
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
        refvalue.names = null;
        refvalue.all = true;
        return refvalue;
    }

    public static Term ofRefAllStrings(CtClass t, String names[])
    {
        RefValue refvalue = new RefValue();
        refvalue.target = t;
        refvalue.names = names;
        refvalue.all = true;
        return refvalue;
    }

    public static Term ofDouble(double d)
    {
        return new DoubleValue(d);
    }

    public static Term ofRefNameAllStrings(CtClass t, String name, String names[])
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        namedrefvalue.name = name;
        namedrefvalue.names = names;
        namedrefvalue.all = true;
        return namedrefvalue;
    }

    public static Term ofRefNameAll(CtClass t, String name)
    {
        NamedRefValue namedrefvalue = new NamedRefValue();
        namedrefvalue.target = t;
        namedrefvalue.name = name;
        namedrefvalue.names = null;
        namedrefvalue.all = true;
        return namedrefvalue;
    }

    public static Term ofBoolean(boolean b)
    {
        // Booleans become int constants, true as 1 and false as 0, as the JVM represents them.
        return new IntConstant(b ? 1 : 0);
    }

    public static Term ofLong(long l)
    {
        return new LongValue(l);
    }
}
