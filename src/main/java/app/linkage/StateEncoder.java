package app.linkage;

import javassist.bytecode.ByteArray;

class StateEncoder extends Encoder {
  int state;

  StateEncoder(int position, int state) {
    super(position);
    this.state = state;
  }

  @Override
  void adjust(int start, int delta, boolean wide) {
    this.state = relocate(this.position, this.state, start, delta, wide);
    super.adjust(start, delta, wide);
  }

  @Override
  int write(int sourceIndex, byte[] source, int targetIndex, byte[] target) {
    target[targetIndex] = source[sourceIndex];
    ByteArray.write32bit(this.state, target, targetIndex + 1);
    return 5;
  }
}
