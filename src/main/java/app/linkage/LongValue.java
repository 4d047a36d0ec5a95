package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores a long constant (Term.ofLong).
class LongValue extends Term {
    long value;

    LongValue(long value) {
        this.value = value;
    }

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        code.addLdc2w(value);
        code.addPutstatic(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 2;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        code.addLdc2w(value);
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 3;
    }
}
