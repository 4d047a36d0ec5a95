/*
 * Orders ScoredItem values by ascending ScoreUtil.score of each item's stack, using
 * Double.compare, so a NaN score sorts after every number.
 */
package app.linkage;

import java.util.Comparator;

class ValueComparator implements Comparator<ScoredItem> {
	final Owner owner;

	ValueComparator(Owner owner) {
		this.owner = owner;
	}

	@Override
	public int compare(ScoredItem first, ScoredItem second) {
		return Double.compare(ScoreUtil.score(first.getStack()), ScoreUtil.score(second.getStack()));
	}
}
