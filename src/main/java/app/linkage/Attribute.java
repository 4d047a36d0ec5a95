package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ConstPool;

// Class-file attribute base of LocalVariableTypeTableAttribute: subclasses make a copy of their own kind and
// rename classes inside their entries.
abstract class Attribute extends AttributeInfo {

    Attribute(ConstPool pool, String name, byte[] info) {
        super(pool, name, info);
    }

    Attribute(ConstPool pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    abstract Attribute create(ConstPool pool, byte[] info);

    abstract String substitute(String signature, Map<String, String> map);

    abstract String substitute(String signature, String from, String to);
}
