package app.linkage;

import javassist.CtClass;
import javassist.CtPrimitiveType;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores a new one-dimensional array of size elements of type (Term.ofRefIndex).
class RefIndexValue extends Term {
    CtClass type;
    int size;

    RefIndexValue(CtClass type, int size) {
        this.type = type;
        this.size = size;
    }

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        addNewarray(code);
        code.addPutstatic(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 1;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        addNewarray(code);
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return 2;
    }

    private void addNewarray(Bytecode code) {
        if (type.isPrimitive()) {
            code.addNewarray(((CtPrimitiveType) type).getArrayType(), size);
        } else {
            code.addAnewarray(type, size);
        }
    }
}
