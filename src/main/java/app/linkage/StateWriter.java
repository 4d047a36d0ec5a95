package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

// Constant pool of the class file PacketWriter writes: entries go straight into the file's buffer and finish()
// puts their count in front of them. Each add returns the new entry's index.
public final class StateWriter {
    private final ByteArrayBuilder buffer;
    private final int countPos;
    private int count = 1;

    StateWriter(ByteArrayBuilder buffer) {
        this.buffer = buffer;
        countPos = buffer.size();
        buffer.writeShort(count);
    }

    public int addUtf8Info(String text) {
        buffer.write(1);
        try {
            new DataOutputStream(buffer).writeUTF(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return count++;
    }

    // jvmName with slashes, e.g. java/lang/Object.
    public int addClassInfo(String jvmName) {
        int name = addUtf8Info(jvmName);
        buffer.write(7);
        buffer.writeShort(name);
        return count++;
    }

    void finish() {
        buffer.writeShort(countPos, count);
    }
}
