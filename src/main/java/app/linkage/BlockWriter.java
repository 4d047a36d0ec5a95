package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

// Field table of the class file PacketWriter writes (EntityWriter is its method table).
public class BlockWriter {
    private final StateWriter pool;
    private final ByteArrayBuilder data = new ByteArrayBuilder(128);
    private int count;

    BlockWriter(StateWriter pool) {
        this.pool = pool;
    }

    // Adds a member with no attributes.
    public void add(int access, String name, String descriptor) {
        data.writeShort(access);
        data.writeShort(pool.addUtf8Info(name));
        data.writeShort(pool.addUtf8Info(descriptor));
        data.writeShort(0);
        count++;
    }

    int count() {
        return count;
    }

    int dataSize() {
        return data.size();
    }

    void writeTo(OutputStream out) throws IOException {
        data.writeTo(out);
    }
}
