package app.linkage;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.Javac;

// Field initializer that stores the result of the static method name of target (Term.ofRefName and siblings),
// called with the same arguments RefValue passes to a constructor.
class NamedRefValue extends RefValue {
    String name;

    @Override
    int evaluateWith(CtClass fieldType, String field, Bytecode code, Javac env) {
        int stack = 1;
        String desc = "()";
        if (names != null) {
            desc = "([Ljava/lang/String;)";
            stack += pushNames(code);
        }
        String typeDesc = Descriptor.of(fieldType);
        code.addInvokestatic(target, name, desc + typeDesc);
        code.addPutstatic(Bytecode.THIS, field, typeDesc);
        return stack;
    }

    @Override
    int evaluateWithArgs(CtClass fieldType, String field, Bytecode code, CtClass[] params, Javac env) {
        code.addAload(0);
        code.addAload(0);
        int stack = 2 + pushArgs(code, params);
        String typeDesc = Descriptor.of(fieldType);
        code.addInvokestatic(target, name, argsDescriptor() + typeDesc);
        code.addPutfield(Bytecode.THIS, field, typeDesc);
        return stack;
    }
}
