package app.linkage;

// Constant pool of the class file PacketWriter writes. Nothing in the mod adds an entry, so the pool stays
// empty and all it writes is its count, 1.
public final class StateWriter {

    StateWriter(ByteArrayBuilder buffer) {
        buffer.writeShort(1);
    }

    void finish() {
    }
}
