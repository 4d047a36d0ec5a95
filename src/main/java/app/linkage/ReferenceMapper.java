/*
 * SlotMapper over control-flow nodes that keeps its ControlFlow. slotsOf returns exitsOf of the
 * node's block, and fieldsOf returns entrancesOf of that block.
 */
package app.linkage;

import javassist.bytecode.analysis.ControlFlow;
import javassist.bytecode.stackmap.BasicBlock;

class ReferenceMapper extends SlotMapper {
   final ControlFlow owner;

   ReferenceMapper(ControlFlow owner, ControlFlow.Node[] nodes) {
      super(nodes);
      this.owner = owner;
   }

   @Override
   BasicBlock[] slotsOf(ControlFlow.Node node) {
      return exitsOf(node.block());
   }

   @Override
   BasicBlock[] fieldsOf(ControlFlow.Node node) {
      return entrancesOf(node.block());
   }
}
