package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

// Field table of the class file PacketWriter writes (EntityWriter is its method table). Nothing in the mod
// adds a member, so the table stays empty.
public class BlockWriter {

    BlockWriter(StateWriter pool) {
    }

    int count() {
        return 0;
    }

    int dataSize() {
        return 0;
    }

    void writeTo(OutputStream out) throws IOException {
    }
}
