package app.linkage;

// A branch in method code being rewritten (base of StateEncoder): where it sits, how it moves when a gap of delta
// bytes opens at start (wide: the gap goes before code at start), and how it writes itself into the new code.
abstract class Encoder {
    int position;

    Encoder(int position) {
        this.position = position;
    }

    void adjust(int start, int delta, boolean wide) {
        if (start < position || start == position && wide) {
            position += delta;
        }
    }

    // The new offset of the branch at position whose target is position + offset.
    static int relocate(int position, int offset, int start, int delta, boolean wide) {
        int target = position + offset;
        if (position < start) {
            if (start < target || wide && start == target) {
                offset += delta;
            }
        } else if (position == start) {
            if (target < start && wide) {
                offset -= delta;
            } else if (start < target && !wide) {
                offset += delta;
            }
        } else if (target < start || !wide && start == target) {
            offset -= delta;
        }
        return offset;
    }

    // Writes the branch from source[sourceIndex] to target[targetIndex]; returns the bytes written.
    abstract int write(int sourceIndex, byte[] source, int targetIndex, byte[] target);
}
