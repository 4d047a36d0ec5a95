package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;

import javassist.bytecode.ClassFileWriter.AttributeWriter;

public class PacketWriter {

    private ByteArrayBuilder buffer = new ByteArrayBuilder(512);
    private StateWriter headerWriter;
    private BlockWriter blockWriter;
    private EntityWriter entityWriter;
    int pendingSize;
    int flagBits;

    public PacketWriter(int major, int minor) {
        buffer.writeInt(-889275714);
        buffer.writeShort(minor);
        buffer.writeShort(major);
        headerWriter = new StateWriter(buffer);
        blockWriter = new BlockWriter(headerWriter);
        entityWriter = new EntityWriter(headerWriter);
    }

    public StateWriter getHeaderWriter() {
        return headerWriter;
    }

    public BlockWriter getBlockWriter() {
        return blockWriter;
    }

    static void writeWithLength(ByteArrayBuilder buffer, AttributeWriter section, int nullMarker) {
        if (section == null) {
            buffer.writeShort(nullMarker);
            return;
        }

        buffer.writeShort(section.size() + nullMarker);
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            section.write(out);
            out.flush();
        } catch (IOException ex) {
        }

    }

    public void writeTo(DataOutputStream out, int x, int y, int z, int[] states, AttributeWriter attachment)
            throws IOException {
        headerWriter.finish();
        buffer.writeTo(out);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(z);
        if (states == null) {
            out.writeShort(0);
        } else {
            int l = states.length;
            out.writeShort(l);
            for (int k = 0; k < l; ++k)
                out.writeShort(states[k]);

        }
        out.writeShort(blockWriter.count());
        blockWriter.writeTo(out);
        out.writeShort(entityWriter.count());
        entityWriter.writeTo(out);
        if (attachment == null) {
            out.writeShort(0);
            return;
        }

        out.writeShort(attachment.size());
        attachment.write(out);
    }

    public byte[] toBytes(int x, int y, int z, int[] statuses, AttributeWriter attachment) {
        int m;
        int i, j;
        headerWriter.finish();
        buffer.writeShort(x);
        buffer.writeShort(y);
        buffer.writeShort(z);
        if (statuses == null) {
            buffer.writeShort(0);
        } else {
            j = statuses.length;
            buffer.writeShort(j);
            for (i = 0; i < j; ++i)
                buffer.writeShort(statuses[i]);

        }
        m = blockWriter.dataSize() + entityWriter.dataSize() + 6;
        buffer.ensureCapacity(m);
        try {
            buffer.writeShort(blockWriter.count());
            blockWriter.writeTo(buffer);
            buffer.writeShort(entityWriter.count());
            entityWriter.writeTo(buffer);
        } catch (IOException ex) {
        }

        writeWithLength(buffer, attachment, 0);
        return buffer.toByteArray();
    }

    public EntityWriter getEntityWriter() {
        return entityWriter;
    }
}
