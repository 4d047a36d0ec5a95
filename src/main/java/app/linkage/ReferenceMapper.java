package app.linkage;

class ReferenceMapper extends SlotMapper {
   final SlotTable owner;

   ReferenceMapper(SlotTable owner, TreeNode[] nodes) {
      super(nodes);
      this.owner = owner;
   }

   @Override
   Slot[] slotsOf(TreeNode node) {
      return TreeNode.valueOf(node).children();
   }

   @Override
   Slot[] fieldsOf(TreeNode node) {
      return TreeNode.valueOf(node).fields;
   }
}
