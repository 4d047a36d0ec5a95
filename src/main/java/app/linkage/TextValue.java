package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores a String constant (Term.ofText).
class TextValue extends Term {
    String value;

    TextValue(String value) {
        this.value = value;
    }

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        code.addLdc(value);
        code.addPutstatic(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 1;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        code.addLdc(value);
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 2;
    }
}
