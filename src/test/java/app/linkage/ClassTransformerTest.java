package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

import org.junit.jupiter.api.Test;

class ClassTransformerTest {

    public static class Sample {
        public static int value() {
            return 1;
        }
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
}
