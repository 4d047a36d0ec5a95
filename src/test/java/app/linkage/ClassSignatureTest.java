package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javassist.bytecode.SignatureAttribute;
import javassist.bytecode.SignatureAttribute.ClassType;
import javassist.bytecode.SignatureAttribute.TypeParameter;
import javassist.bytecode.SignatureAttribute.TypeVariable;

import org.junit.jupiter.api.Test;

class ClassSignatureTest {

    @Test
    void rendersAGenericClassSignature() {
        ClassSignature signature = new ClassSignature(
                new TypeParameter[] {new TypeParameter("T", new ClassType("java.lang.Number"), null), new TypeParameter("U")},
                new ClassType("java.util.ArrayList",
                        new SignatureAttribute.TypeArgument[] {new SignatureAttribute.TypeArgument(new TypeVariable("T"))}),
                new ClassType[] {new ClassType("java.io.Serializable")});

        assertEquals("<T:Ljava/lang/Number;U:Ljava/lang/Object;>Ljava/util/ArrayList<TT;>;Ljava/io/Serializable;",
                signature.toSignature());
        assertEquals("<T extends java.lang.Number, U> extends java.util.ArrayList<T> implements java.io.Serializable",
                signature.toString());
    }

    @Test
    void rendersTypeArguments() {
        ClassType number = new ClassType("java.lang.Number");
        TypeArgument[] arguments = {TypeArgument.extendsOf(number), TypeArgument.superOf(number), new TypeArgument(),
                new TypeArgument(number)};
        StringBuffer sb = new StringBuffer();
        TypeArgument.appendArguments(sb, arguments);

        assertEquals("<+Ljava/lang/Number;-Ljava/lang/Number;*Ljava/lang/Number;>", sb.toString());
        assertEquals("? extends java.lang.Number", arguments[0].toString());
        assertEquals("? super java.lang.Number", arguments[1].toString());
        assertEquals("?", arguments[2].toString());
        assertEquals("java.lang.Number", arguments[3].toString());
    }
}
