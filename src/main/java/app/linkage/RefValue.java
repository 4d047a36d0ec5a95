package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;
import javassist.compiler.JvstCodeGen;

// Field initializer that stores a new instance of target (Term.ofRefNode and siblings). An instance field passes
// the object being built to the constructor, then the names (if any) as a String[], then, when all is set, the
// enclosing constructor's parameters as an Object[]; a static field passes only the names.
class RefValue extends Term {
    CtClass target;
    String[] names;
    boolean all;

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        code.addNew(target);
        code.add(Bytecode.DUP);
        int stack = 2;
        String desc = "()V";
        if (names != null) {
            desc = "([Ljava/lang/String;)V";
            stack += pushNames(code);
        }
        code.addInvokespecial(target, "<init>", desc);
        code.addPutstatic(Bytecode.THIS, field, Descriptor.of(fieldType));
        return stack;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        code.addNew(target);
        code.add(Bytecode.DUP);
        code.addAload(0);
        int stack = 4 + pushArgs(code, params);
        code.addInvokespecial(target, "<init>", argsDescriptor() + "V");
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return stack;
    }

    // Pushes the names and the parameters after the object already pushed; returns the stack they need.
    int pushArgs(Bytecode code, CtClass[] params) {
        int stack = names == null ? 0 : pushNames(code);
        return all ? stack + JvstCodeGen.compileParameterList(code, params, 1) : stack;
    }

    String argsDescriptor() {
        return "(Ljava/lang/Object;" + (names == null ? "" : "[Ljava/lang/String;") + (all ? "[Ljava/lang/Object;" : "") + ")";
    }

    int pushNames(Bytecode code) {
        code.addIconst(names.length);
        code.addAnewarray("java.lang.String");
        for (int i = 0; i < names.length; i++) {
            code.add(Bytecode.DUP);
            code.addIconst(i);
            code.addLdc(names[i]);
            code.add(Bytecode.AASTORE);
        }
        return 4;
    }
}
