package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores the value-th constructor parameter (Term.ofIntNode); a static field has none.
class IntValue extends Term {
    int value;

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        return 0;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        if (params == null || value >= params.length) {
            return 0;
        }
        int local = 1;
        for (int i = 0; i < value; i++) {
            local += params[i] == CtClass.longType || params[i] == CtClass.doubleType ? 2 : 1;
        }
        code.addAload(0);
        int stack = code.addLoad(local, fieldType) + 1;
        code.addPutfield(Bytecode.THIS, field, Descriptor.of(fieldType));
        return stack;
    }
}
