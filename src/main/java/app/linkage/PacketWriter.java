/*
 * Assembles a binary record in a growable byte buffer. The constructor writes a fixed int and then
 * two shorts, minor before major. The header, block and entity writers built on that buffer supply
 * the sections that follow. writeTo streams the buffered header and then the flags, indices and
 * counted sections to an output stream. toBytes appends the same fields into the buffer and
 * returns its bytes. Both methods call headerWriter.finish first, so the header writer is
 * completed before any of this output is produced.
 */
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

    /**
     * Writes a two-byte length and then the section bytes; a null section writes only nullMarker,
     * and the length is size plus nullMarker, so toBytes, passing 0, gets the plain size.
     */
    static void writeWithLength(ByteArrayBuilder buffer, AttributeWriter section, int nullMarker) {
        if (section == null) {
            buffer.writeShort(nullMarker);
            return;
        }

        buffer.writeShort(section.size() + nullMarker);
        // The wrapper writes straight into buffer, and flush pushes any remaining bytes into it
        // before the method returns.
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            section.write(out);
            out.flush();
        } catch (IOException ex) {
        }

    }

    public void writeTo(DataOutputStream out, int accessFlags, int thisClass, int superClass, int[] interfaces, AttributeWriter attachment)
            throws IOException {
        headerWriter.finish();
        buffer.writeTo(out);
        out.writeShort(accessFlags);
        out.writeShort(thisClass);
        out.writeShort(superClass);
        // A null interfaces array is written as a zero count, the same as an empty array.
        if (interfaces == null) {
            out.writeShort(0);
        } else {
            int l = interfaces.length;
            out.writeShort(l);
            for (int k = 0; k < l; ++k)
                out.writeShort(interfaces[k]);

        }
        // Each section is written as its two-byte count followed by the writer's own data.
        out.writeShort(blockWriter.count());
        blockWriter.writeTo(out);
        out.writeShort(entityWriter.count());
        entityWriter.writeTo(out);
        // A null attachment writes only a zero count and nothing after it.
        if (attachment == null) {
            out.writeShort(0);
            return;
        }

        out.writeShort(attachment.size());
        attachment.write(out);
    }

    public byte[] toBytes(int accessFlags, int thisClass, int superClass, int[] interfaces, AttributeWriter attachment) {
        int i, j;
        headerWriter.finish();
        buffer.writeShort(accessFlags);
        buffer.writeShort(thisClass);
        buffer.writeShort(superClass);
        if (interfaces == null) {
            buffer.writeShort(0);
        } else {
            j = interfaces.length;
            buffer.writeShort(j);
            for (i = 0; i < j; ++i)
                buffer.writeShort(interfaces[i]);

        }
        // Grows the buffer up front by both sections' data sizes plus 6 bytes before they are
        // appended.
        buffer.ensureCapacity(blockWriter.dataSize() + entityWriter.dataSize() + 6);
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
