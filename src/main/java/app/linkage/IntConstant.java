package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores an int (or boolean, char, byte, short) constant (Term.ofInt, Term.ofBoolean).
class IntConstant extends Term {
    int value;

    IntConstant(int value) {
        this.value = value;
    }

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        code.addIconst(value);
        code.addPutstatic(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 1;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        code.addIconst(value);
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 2;
    }
}
