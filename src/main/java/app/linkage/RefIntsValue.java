package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores a new multi-dimensional array of the array type with the given sizes
// (Term.ofRefInts).
class RefIntsValue extends Term {
    CtClass type;
    int[] sizes;

    RefIntsValue(CtClass type, int[] sizes) {
        this.type = type;
        this.sizes = sizes;
    }

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        int stack = code.addMultiNewarray(type, sizes);
        code.addPutstatic(Bytecode.THIS, field, Descriptor.of(fieldType));
        return stack;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        int stack = code.addMultiNewarray(type, sizes);
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return stack + 1;
    }
}
