package app.linkage;

import javassist.bytecode.analysis.ControlFlow;
import javassist.bytecode.stackmap.BasicBlock;

// Walks a control-flow graph for a dominator tree: which blocks count as a node's exits and entrances
// (ReferenceMapper gives the forward view).
abstract class SlotMapper {
    final ControlFlow.Node[] nodes;

    SlotMapper(ControlFlow.Node[] nodes) {
        this.nodes = nodes;
    }

    abstract BasicBlock[] slotsOf(ControlFlow.Node node);

    abstract BasicBlock[] fieldsOf(ControlFlow.Node node);

    static BasicBlock[] exitsOf(ControlFlow.Block block) {
        BasicBlock[] exits = new BasicBlock[block.exits()];
        for (int i = 0; i < exits.length; i++) {
            exits[i] = block.exit(i);
        }
        return exits;
    }

    static BasicBlock[] entrancesOf(ControlFlow.Block block) {
        BasicBlock[] entrances = new BasicBlock[block.incomings()];
        for (int i = 0; i < entrances.length; i++) {
            entrances[i] = block.incoming(i);
        }
        return entrances;
    }
}
