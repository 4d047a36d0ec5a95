package app.linkage;

public class ClassSignature {
    TypeParameter[] typeParameters;
    TypeSignature superclass;
    TypeSignature[] interfaces;

    public ClassSignature(TypeParameter[] typeParameters, TypeSignature superclass, TypeSignature[] interfaces) {
        this.typeParameters = typeParameters == null ? new TypeParameter[0] : typeParameters;
        this.superclass = superclass == null ? TypeSignature.OBJECT : superclass;
        this.interfaces = interfaces == null ? new TypeSignature[0] : interfaces;
    }

    public ClassSignature(TypeParameter[] typeParameters) {
        this(typeParameters, null, null);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        TypeParameter.appendTypeParameters(sb, this.typeParameters);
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

    public TypeSignature getSuperclass() {
        return this.superclass;
    }

    public TypeSignature[] getInterfaces() {
        return this.interfaces;
    }

    public String toSignature() {
        StringBuffer sb = new StringBuffer();
        if (this.typeParameters.length > 0) {
            sb.append('<');
            for (int i = 0; i < this.typeParameters.length; i++) {
                this.typeParameters[i].appendSignature(sb);
            }
            sb.append('>');
        }
        this.superclass.appendSignature(sb);
        for (int i = 0; i < this.interfaces.length; i++) {
            this.interfaces[i].appendSignature(sb);
        }
        return sb.toString();
    }
}
