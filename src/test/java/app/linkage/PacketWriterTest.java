package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

class PacketWriterTest {

    @Test
    void writesAClassFileTheJvmLoads() throws Exception {
        byte[] bytes = shapeClass(false);
        assertArrayEquals(bytes, shapeClass(true));

        Class<?> shape = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("gen.Shape", bytes, 0, bytes.length);
            }
        }.define();
        assertEquals(Object.class, shape.getSuperclass());
        assertEquals(int.class, shape.getField("sides").getType());
        assertTrue(Modifier.isAbstract(shape.getMethod("area").getModifiers()));
    }

    // The same class through toBytes, or through writeTo when streamed.
    private static byte[] shapeClass(boolean streamed) throws IOException {
        PacketWriter writer = new PacketWriter(52, 0);
        int self = writer.getHeaderWriter().addClassInfo("gen/Shape");
        int parent = writer.getHeaderWriter().addClassInfo("java/lang/Object");
        writer.getBlockWriter().add(Modifier.PUBLIC, "sides", "I");
        writer.getEntityWriter().add(Modifier.PUBLIC | Modifier.ABSTRACT, "area", "()D");
        int access = Modifier.PUBLIC | Modifier.ABSTRACT;
        if (!streamed) {
            return writer.toBytes(access, self, parent, null, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(new DataOutputStream(out), access, self, parent, null, null);
        return out.toByteArray();
    }
}
