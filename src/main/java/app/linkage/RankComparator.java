package app.linkage;

import java.util.Comparator;
import java.util.List;

class RankComparator implements Comparator<ScoredItem> {
	final Owner source;

	RankComparator(Owner owner) {
		this.source = owner;
	}

	@Override
	public int compare(ScoredItem a, ScoredItem b) {
		int n;
		ReflectiveWrapper owner_a = a.getStack();
		ReflectiveWrapper owner_b = b.getStack();

		KeyIndex k_a = new KeyIndex(owner_a.getItem());
		List<Sample> rating_a = k_a.getSamples(owner_a);

		KeyIndex k_b = new KeyIndex(owner_b.getItem());
		List<Sample> rating_b = k_b.getSamples(owner_b);

		n = 0;
		for (Sample a_r : rating_a) {
			int aId =  a_r.getId();
			for (Sample b_r : rating_b) {
				int bId =  b_r.getId();

				if (aId == bId) {
					n += Integer.compare(a_r.getScore(), b_r.getScore());
				}
			}

		}

		return n;
	}

}
