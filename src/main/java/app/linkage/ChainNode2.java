package app.linkage;

/**
 * Singly linked node holding one payload and the following node.
 */
final class ChainNode2 {

    ChainNode2 next;
    Payload value;

    ChainNode2(final Payload value, final ChainNode2 next) {
        this.next = next;
        this.value = value;
    }
}
