package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores a float constant (Term.ofFloat).
class FloatValue extends Term {
    float value;

    FloatValue(float value) {
        this.value = value;
    }

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        code.addFconst(value);
        code.addPutstatic(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 1;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        code.addFconst(value);
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 2;
    }
}
