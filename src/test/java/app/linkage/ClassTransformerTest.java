package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;

import org.junit.jupiter.api.Test;

class ClassTransformerTest {

    public static class Sample {
        public static int value() {
            return 1;
        }

        public static List<String> trace(List<String> log, boolean early) {
            if (early) {
                log.add("early");
                return log;
            }
            log.add("body");
            return log;
        }
    }

    /** Adds a mark to the list passed first, at the head and at the tail of Sample.trace. */
    static class TraceHook implements ClassTransformer2 {
        private final boolean required;
        private final String targetName;
        boolean transformed;

        TraceHook(boolean required, String targetName) {
            this.required = required;
            this.targetName = targetName;
        }

        public boolean isRequired() {
            return required;
        }

        public String getTargetName() {
            return targetName;
        }

        public String getDescriptor() {
            return "(Ljava/util/List;Z)Ljava/util/List;";
        }

        public ClassTransformer2 forClass(Class clazz) {
            return clazz == Sample.class ? this : null;
        }

        public InsnList getHeadInstructions() {
            return mark("head");
        }

        public InsnList getTailInstructions() {
            return mark("tail");
        }

        public void transform(ClassNode classNode, MethodNode method) {
            transformed = true;
        }

        private static InsnList mark(String text) {
            InsnList list = new InsnList();
            list.add(new VarInsnNode(Opcodes.ALOAD, 0));
            list.add(new LdcInsnNode(text));
            list.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", true));
            list.add(new InsnNode(Opcodes.POP));
            return list;
        }
    }

    private static Class hooked(Class target, ClassTransformer2 hook) {
        return new ClassTransformer(target) {
            @Override
            public void execute() {
                applyHook(hook);
            }
        }.run();
    }

    private static Object trace(Class type, boolean early) throws Exception {
        Method trace = type.getMethod("trace", List.class, boolean.class);
        return trace.invoke(null, new ArrayList<String>(), early);
    }

    @Test
    void theRunnerDefinesTheTransformedClassBesideTheLoadedOne() throws Exception {
        Class transformed = new ClassTransformer(Sample.class) {
            @Override
            public void execute() {
                for (MethodNode method : classNode.methods) {
                    for (AbstractInsnNode insn : method.instructions.toArray()) {
                        if (method.name.equals("value") && insn.getOpcode() == Opcodes.ICONST_1)
                            method.instructions.set(insn, new InsnNode(Opcodes.ICONST_2));
                    }
                }
            }
        }.run();

        assertEquals(Sample.class.getName(), transformed.getName());
        assertNotSame(Sample.class, transformed);
        assertEquals(2, transformed.getMethod("value").invoke(null));
        assertEquals(1, Sample.value());
    }

    @Test
    void aHookPutsItsHeadAtTheStartAndItsTailBeforeEveryReturn() throws Exception {
        TraceHook hook = new TraceHook(true, "trace");
        Class transformed = hooked(Sample.class, hook);

        assertEquals(List.of("head", "body", "tail"), trace(transformed, false));
        assertEquals(List.of("head", "early", "tail"), trace(transformed, true));
        assertTrue(hook.transformed);
    }

    @Test
    void aHookWithoutItsMethodFailsOnlyWhenRequired() throws Exception {
        assertThrows(ReflectiveException.class, () -> hooked(Sample.class, new TraceHook(true, "missing")));
        assertEquals(List.of("body"), trace(hooked(Sample.class, new TraceHook(false, "missing")), false));
        TraceHook otherClass = new TraceHook(true, "trace") {
            @Override
            public ClassTransformer2 forClass(Class clazz) {
                return null;
            }
        };
        assertEquals(List.of("body"), trace(hooked(Sample.class, otherClass), false));
    }
}
