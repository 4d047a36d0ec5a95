package app.linkage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

// Growable byte buffer that PacketWriter writes a class file into (numbers big-endian, as the class file has them).
class ByteArrayBuilder extends ByteArrayOutputStream {

    ByteArrayBuilder(int size) {
        super(size);
    }

    void writeShort(int value) {
        write(value >>> 8);
        write(value);
    }

    void writeInt(int value) {
        writeShort(value >>> 16);
        writeShort(value);
    }

    // Makes room for extra more bytes at once.
    void ensureCapacity(int extra) {
        if (count + extra > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length << 1, count + extra));
        }
    }
}
