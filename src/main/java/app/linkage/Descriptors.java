package app.linkage;

import java.util.ArrayList;
import java.util.List;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.Type;

/** Type descriptors as the transformers need them. */
public final class Descriptors {

    private Descriptors() {
    }

    /** The argument type descriptors of a method descriptor. */
    public static List<String> parseArgs(String desc) {
        List<String> args = new ArrayList<>();
        for (Type type : Type.getArgumentTypes(desc))
            args.add(type.getDescriptor());
        return args;
    }

    /** The return instruction for a method descriptor's return type, or for a field descriptor's type. */
    public static int returnOpcode(String desc) {
        return Type.getType(desc.substring(desc.indexOf(')') + 1)).getOpcode(Opcodes.IRETURN);
    }

    /** The load instruction for a type descriptor, or for an internal class name. */
    public static int loadOpcode(String desc) {
        switch (desc) {
            case "Z": case "B": case "C": case "S": case "I":
                return Opcodes.ILOAD;
            case "J":
                return Opcodes.LLOAD;
            case "F":
                return Opcodes.FLOAD;
            case "D":
                return Opcodes.DLOAD;
            default:
                return Opcodes.ALOAD;
        }
    }
}
