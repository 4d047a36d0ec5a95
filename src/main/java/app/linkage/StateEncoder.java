package app.linkage;

import javassist.bytecode.ByteArray;

/**
 * An Encoder that carries an extra offset and keeps it in step with relocations through relocate
 * before the base adjust runs. It writes one source byte followed by the offset as a 32-bit value,
 * five bytes in all.
 */
class StateEncoder extends Encoder {
  int offset;

  StateEncoder(int position, int offset) {
    super(position);
    this.offset = offset;
  }

  @Override
  void adjust(int start, int delta, boolean wide) {
    this.offset = relocate(this.position, this.offset, start, delta, wide);
    super.adjust(start, delta, wide);
  }

  @Override
  int write(int sourceIndex, byte[] source, int targetIndex, byte[] target) {
    target[targetIndex] = source[sourceIndex];
    ByteArray.write32bit(this.offset, target, targetIndex + 1);
    return 5;
  }
}
