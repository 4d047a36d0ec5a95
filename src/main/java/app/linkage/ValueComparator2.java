/*
 * Orders scored items by the ascending score of their stacks; the stored owner is not used when
 * comparing.
 */
package app.linkage;

import java.util.Comparator;

class ValueComparator2 implements Comparator<ScoredItem> {

	final Owner owner;

	ValueComparator2(Owner owner) {
		this.owner = owner;
	}

	@Override
	public int compare(ScoredItem o1, ScoredItem o2) {
		return Double.compare(Config.score(o1.getStack()), Config.score(o2.getStack()));
	}

}
