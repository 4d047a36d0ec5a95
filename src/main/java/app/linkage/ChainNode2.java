/*
 * Singly linked node pairing one javassist ClassPath with the next node.
 */
package app.linkage;

import javassist.ClassPath;

final class ChainNode2 {

    ChainNode2 next;
    ClassPath value;

    ChainNode2(final ClassPath value, final ChainNode2 next) {
        this.next = next;
        this.value = value;
    }
}
