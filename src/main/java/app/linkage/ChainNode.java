/*
 * Plain node holding a parent link, an integer index and text.
 */
package app.linkage;

final class ChainNode {

	ChainNode parent;
	int index;
	String text;

	ChainNode(ChainNode parent, int index, String text) {
		this.parent = parent;
		this.index = index;
		this.text = text;
	}
}
