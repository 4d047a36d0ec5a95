package app.linkage;

import javassist.bytecode.SignatureAttribute.ClassType;
import javassist.bytecode.SignatureAttribute.TypeParameter;

public class ClassSignature {
    TypeParameter[] typeParameters;
    ClassType superclass;
    ClassType[] interfaces;

    public ClassSignature(TypeParameter[] typeParameters, ClassType superclass, ClassType[] interfaces) {
        this.typeParameters = typeParameters == null ? new TypeParameter[0] : typeParameters;
        this.superclass = superclass == null ? ClassType.OBJECT : superclass;
        this.interfaces = interfaces == null ? new ClassType[0] : interfaces;
    }

    public ClassSignature(TypeParameter[] typeParameters) {
        this(typeParameters, null, null);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        SignatureUtil.appendTypeParameters(sb, this.typeParameters);
        sb.append(" extends ").append(this.superclass);
        if (this.interfaces.length > 0) {
            sb.append(" implements ");
            SignatureUtil.appendList(sb, this.interfaces);
        }
        return sb.toString();
    }

    public TypeParameter[] getTypeParameters() {
        return this.typeParameters;
    }

    public ClassType getSuperclass() {
        return this.superclass;
    }

    public ClassType[] getInterfaces() {
        return this.interfaces;
    }

    public String toSignature() {
        StringBuffer sb = new StringBuffer();
        if (this.typeParameters.length > 0) {
            sb.append('<');
            for (int i = 0; i < this.typeParameters.length; i++) {
                SignatureUtil.appendSignature(sb, this.typeParameters[i]);
            }
            sb.append('>');
        }
        sb.append(this.superclass.encode());
        for (int i = 0; i < this.interfaces.length; i++) {
            sb.append(this.interfaces[i].encode());
        }
        return sb.toString();
    }
}
