package app.linkage;

// Method table of the class file PacketWriter writes; a method without a Code attribute (abstract or native)
// has the same layout as a field.
public final class EntityWriter extends BlockWriter {

    EntityWriter(StateWriter pool) {
        super(pool);
    }
}
