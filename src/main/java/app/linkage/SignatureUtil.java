package app.linkage;

import javassist.bytecode.SignatureAttribute.ObjectType;
import javassist.bytecode.SignatureAttribute.Type;
import javassist.bytecode.SignatureAttribute.TypeParameter;

// ClassSignature's text helpers: types as Java source text, type parameters as class-file signature text.
final class SignatureUtil {

    static void appendList(StringBuffer sb, Type[] types) {
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(types[i]);
        }
    }

    static void appendTypeParameters(StringBuffer sb, TypeParameter[] params) {
        sb.append('<');
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(params[i]);
        }
        sb.append('>');
    }

    // name:ClassBound:InterfaceBound... (an unbounded parameter gets Object as its class bound).
    static void appendSignature(StringBuffer sb, TypeParameter param) {
        sb.append(param.getName());
        if (param.getClassBound() == null) {
            sb.append(":Ljava/lang/Object;");
        } else {
            sb.append(':').append(param.getClassBound().encode());
        }
        for (ObjectType bound : param.getInterfaceBound()) {
            sb.append(':').append(bound.encode());
        }
    }
}
