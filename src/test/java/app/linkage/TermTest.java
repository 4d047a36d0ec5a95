package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.compiler.Javac;
import javassist.compiler.TokenId;
import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.IntConst;

import org.junit.jupiter.api.Test;

class TermTest {

    public static class Tag {
        public final Object owner;
        public final String[] names;
        public final Object[] args;

        public Tag(Object owner, String[] names) {
            this(owner, names, null);
        }

        public Tag(Object owner, String[] names, Object[] args) {
            this.owner = owner;
            this.names = names;
            this.args = args;
        }
    }

    @Test
    void compilesStaticInitializersIntoAClass() throws Exception {
        ClassPool pool = new ClassPool(true);
        ClassFile file = classFile("gen.Constants");
        addField(file, "answer", "I", AccessFlag.STATIC);
        addField(file, "doubled", "I", AccessFlag.STATIC);
        addField(file, "slots", "[I", AccessFlag.STATIC);
        CtClass holder = pool.makeClass(file);
        Bytecode code = new Bytecode(file.getConstPool());

        Term.ofInt(21).evaluateWith(CtClass.intType, "answer", code, null);
        Term.ofStringNode("answer * 2").evaluateWith(CtClass.intType, "doubled", code, new Javac(code, holder));
        ASTList size = new ASTList(new IntConst(3, TokenId.IntConstant));
        Term.ofContext(new ArrayCreationExpr(TokenId.INT, size, null)).evaluateWith(pool.get("int[]"), "slots", code, new Javac(code, holder));

        Class<?> loaded = load(holder, "<clinit>", AccessFlag.STATIC, code);
        assertEquals(21, loaded.getField("answer").getInt(null));
        assertEquals(42, loaded.getField("doubled").getInt(null));
        assertEquals(3, ((int[]) loaded.getField("slots").get(null)).length);
    }

    @Test
    void newObjectInitializersPassNamesAndConstructorParametersAsAsked() throws Exception {
        ClassPool pool = new ClassPool(true);
        pool.insertClassPath(new ClassClassPath(Tag.class));
        CtClass tag = pool.get(Tag.class.getName());
        ClassFile file = classFile("gen.Tagged");
        addField(file, "named", "L" + Tag.class.getName().replace('.', '/') + ";", 0);
        addField(file, "namedWithArgs", "L" + Tag.class.getName().replace('.', '/') + ";", 0);
        CtClass holder = pool.makeClass(file);
        Bytecode code = new Bytecode(file.getConstPool(), 0, 1);
        code.addAload(0);
        code.addInvokespecial("java.lang.Object", "<init>", "()V");

        Term.ofRefStrings(tag, new String[] {"a", "b"}).evaluateWithArgs(tag, "named", code, new CtClass[0], null);
        Term.ofRefAllStrings(tag, new String[] {"c"}).evaluateWithArgs(tag, "namedWithArgs", code, new CtClass[0], null);

        Object instance = load(holder, "<init>", AccessFlag.PUBLIC, code).getConstructor().newInstance();
        Tag named = (Tag) instance.getClass().getField("named").get(instance);
        Tag namedWithArgs = (Tag) instance.getClass().getField("namedWithArgs").get(instance);
        assertSame(instance, named.owner);
        assertArrayEquals(new String[] {"a", "b"}, named.names);
        assertNull(named.args);
        assertArrayEquals(new String[] {"c"}, namedWithArgs.names);
        assertArrayEquals(new Object[0], namedWithArgs.args);
    }

    private static ClassFile classFile(String name) {
        ClassFile file = new ClassFile(false, name, null);
        file.setAccessFlags(AccessFlag.PUBLIC);
        return file;
    }

    private static void addField(ClassFile file, String name, String descriptor, int access) throws Exception {
        FieldInfo field = new FieldInfo(file.getConstPool(), name, descriptor);
        field.setAccessFlags(AccessFlag.PUBLIC | access);
        file.addField(field);
    }

    private static Class<?> load(CtClass holder, String method, int access, Bytecode code) throws Exception {
        code.addReturn(null);
        MethodInfo info = new MethodInfo(code.getConstPool(), method, "()V");
        info.setAccessFlags(access);
        info.setCodeAttribute(code.toCodeAttribute());
        holder.getClassFile().addMethod(info);
        byte[] bytes = holder.toBytecode();
        return new ClassLoader(TermTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(holder.getName(), bytes, 0, bytes.length);
            }
        }.define();
    }
}
