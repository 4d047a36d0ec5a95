package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PacketWriterTest {

    @Test
    void writesTheClassFileLayoutAlikeBufferedOrStreamed() throws Exception {
        byte[] bytes = classFile(false);
        assertArrayEquals(bytes, classFile(true));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(0xCAFEBABE, in.readInt());
        assertEquals(0, in.readUnsignedShort());
        assertEquals(52, in.readUnsignedShort());
        // the pool's count, then access, this and super, then the interfaces
        int[] header = { 1, 0x0401, 2, 3, 2, 4, 5 };
        for (int value : header)
            assertEquals(value, in.readUnsignedShort());
        // no fields, methods or attributes
        for (int i = 0; i < 3; i++)
            assertEquals(0, in.readUnsignedShort());
        assertEquals(0, in.available());
    }

    // The same class through toBytes, or through writeTo when streamed.
    private static byte[] classFile(boolean streamed) throws IOException {
        PacketWriter writer = new PacketWriter(52, 0);
        int[] interfaces = { 4, 5 };
        if (!streamed) {
            return writer.toBytes(0x0401, 2, 3, interfaces, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(new DataOutputStream(out), 0x0401, 2, 3, interfaces, null);
        return out.toByteArray();
    }
}
