package app.linkage;

import java.util.Comparator;
import java.util.List;

/**
 * Orders ScoredItem values by the samples behind each item's stack. Each pair of samples with
 * equal ids adds the sign of their score comparison, and the sum is the result.
 */
class RankComparator implements Comparator<ScoredItem> {
	final Owner source;

	RankComparator(Owner owner) {
		this.source = owner;
	}

	@Override
	public int compare(ScoredItem a, ScoredItem b) {
		int total;
		ReflectiveWrapper stackA = a.getStack();
		ReflectiveWrapper stackB = b.getStack();

		KeyIndex indexA = new KeyIndex(stackA.getItem());
		List<Sample> samplesA = indexA.getSamples(stackA);

		KeyIndex indexB = new KeyIndex(stackB.getItem());
		List<Sample> samplesB = indexB.getSamples(stackB);

		// For example, shared ids 1 and 2 with scores 5 vs 3 and 2 vs 2 give 1 + 0 = 1, so a sorts
		// after b.
		total = 0;
		for (Sample a_r : samplesA) {
			int aId =  a_r.getId();
			for (Sample b_r : samplesB) {
				int bId =  b_r.getId();

				if (aId == bId) {
					total += Integer.compare(a_r.getScore(), b_r.getScore());
				}
			}

		}

		return total;
	}

}
